/*
 * Computes a smoothed compass heading from the accelerometer and magnetic sensors. Each sensor
 * event overwrites that sensor's last reading, rebuilds the rotation matrix and appends the
 * azimuth with its timestamp to a half-second window. Separately, a Handler runnable repeatedly
 * reports the circular mean of that window in degrees. start registers the sensors and begins the
 * reporting loop; stop undoes both.
 */
package fi.fennovo.goteam.client.location;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import java.util.LinkedList;

public class Compass implements SensorEventListener
{
    public interface Listener
    {
        void onCompassChanged(double heading);
    }

    /**
     * This is in nanoseconds to match SensorEvent.timestamp: 500,000,000 ns is 0.5 s of samples.
     */
    private static final long FILTER_LENGTH_NANOS = 500000000L;
    /**
     * Integer division gives 33 ms, so the rate is about 30.3 reports per second.
     */
    private static final long UPDATE_INTERVAL_MILLIS = 1000/30; // Forces the rate to 30 updates per sec

    private final float []valuesAccelerometer = new float[3];
    private final float []valuesMagneticField = new float[3];
    private final float []matrixR = new float[9];
    private final float []matrixI = new float[9];
    private final float []matrixValues = new float[3];

    private final SensorManager sensorManager;
    private final Sensor sensorAccelerometer;
    private final Sensor sensorMagneticField;

    private final Handler handler;
    private final Listener listener;

    /**
     * Parallel lists: the entry at one index in each list is the same sample, so they are always
     * added and removed together.
     */
    private LinkedList<Double> mHeadingBuffer = new LinkedList<Double>();
    private LinkedList<Long> mHeadingTimestampBuffer = new LinkedList<Long>();

    public Compass(final SensorManager sensorManager, Handler handler, Listener listener)
    {
        this.sensorManager = sensorManager;
        this.handler = handler;
        this.listener = listener;

        sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void start ()
    {
        // Sensors are read as fast as possible, but the report rate is set only by the handler
        // loop.
        sensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorMagneticField, SensorManager.SENSOR_DELAY_FASTEST);

        // Removing first keeps a second start call from running two report loops.
        handler.removeCallbacks(mEventPoster);
        handler.postDelayed(mEventPoster, UPDATE_INTERVAL_MILLIS);
    }

    public void stop()
    {
        sensorManager.unregisterListener(this, sensorAccelerometer);
        sensorManager.unregisterListener(this, sensorMagneticField);

        handler.removeCallbacks(mEventPoster);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        switch (event.sensor.getType())
        {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, valuesAccelerometer, 0, valuesAccelerometer.length);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, valuesMagneticField, 0, valuesMagneticField.length);
                break;
        }

        // This is recomputed on every event from either sensor, using the newest stored reading of
        // both. A failed computation adds no sample.
        boolean success = SensorManager.getRotationMatrix(matrixR, matrixI, valuesAccelerometer, valuesMagneticField);
        if (success)
        {
            SensorManager.getOrientation(matrixR, matrixValues);
            // matrixValues[0] is the azimuth in radians. The trim loop below cannot empty the
            // lists, because the sample just added has a time difference of 0.
            mHeadingBuffer.add((double)matrixValues[0]);
            mHeadingTimestampBuffer.add(event.timestamp);
            // Keep filter buffer small
            while (event.timestamp - mHeadingTimestampBuffer.getFirst().longValue() > FILTER_LENGTH_NANOS)
            {
                mHeadingBuffer.removeFirst();
                mHeadingTimestampBuffer.removeFirst();
            }
        }
    }

    private final Runnable mEventPoster = new Runnable()
    {
        @Override
        public void run()
        {
            // atan2 gives -π..π radians, so the listener gets -180..180 degrees. An empty window
            // reports 0.
            listener.onCompassChanged(Math.toDegrees(filteredHeading()));

            // Reposts itself, so the loop runs until stop removes the callback.
            handler.postDelayed(this, UPDATE_INTERVAL_MILLIS);
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    /**
     * Averages unit vectors instead of raw angles so that wraparound is handled. For example, 179°
     * and -179° have a plain mean of 0°, but their sines cancel and their cosines sum negative, so
     * atan2 gives 180°.
     */
    private double filteredHeading()
    {
        if (mHeadingBuffer.isEmpty())
        {
            return 0.0f;
        }
        float sinSum = 0.0f;
        float cosSum = 0.0f;
        for (Double head : mHeadingBuffer)
        {
            sinSum += Math.sin(head);
            cosSum += Math.cos(head);
        }
        return Math.atan2(sinSum / mHeadingBuffer.size(), cosSum / mHeadingBuffer.size());
    }

}
