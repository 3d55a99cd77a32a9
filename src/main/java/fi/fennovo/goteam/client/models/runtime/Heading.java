package fi.fennovo.goteam.client.models.runtime;

import android.content.Context;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.events.HeadingUpdatedEvent;

/**
 * 
 * Utility class for holding heading information
 *
 */
public class Heading {
    private double angle = 0;
    /**
     * Shared by all instances. It stays null until initialize runs, and localizedCompassPoint
     * fails before that.
     */
    static String[] sPoints = null;

    public Heading() {
    }

    public Heading(double angle) {
        this.angle = angle;
    }

    public Heading(HeadingUpdatedEvent copy) {
        this.angle = copy.getHeading();
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    /**
     * Must be called before localizedCompassPoint can be called
     * 
     * @param context
     */
    public static void initialize(Context context) {
        sPoints = context.getApplicationContext().getResources()
                .getStringArray(R.array.compass_points);
    }

    /**
     * Can be called only if initialize is called first.
     * 
     * @param steps number of compass points used: 4, 8 or 16
     */
    public String localizedCompassPoint(int steps) {
        if (steps != 4 && steps != 8 && steps != 16) {
            throw new RuntimeException("Only 4, 8 or 16 steps are supported");
        }

        // Java's % keeps the sign of the dividend, so -90 % 360 is -90, which is shifted here to
        // 270.
        double angle = this.angle % 360.0;
        if (angle < 0) {
            angle += 360.0;
        }

        // The index always points into a 16-entry table. For 4 or 8 steps it is scaled by 4 or 2.
        // Example: 350 degrees with 8 steps gives 350/45 = 7.78, which rounds to 8, wraps to 0,
        // and scales to index 0.
        int position = (int) (Math.round(angle / (360.0f / steps)) % steps * (16 / steps));
        return sPoints[position];
    }

}
