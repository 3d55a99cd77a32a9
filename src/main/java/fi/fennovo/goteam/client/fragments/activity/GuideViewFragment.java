/*
 * Points an arrow image toward the model's target by rotating it through the bearing to the target
 * minus the device heading and the screen rotation, and shows the distance and an eight-point
 * compass label. Every redraw goes through mUpdater, which is posted on the host handler by
 * coordinate and heading events while the fragment is resumed. onResume registers for events and
 * posts a first update; onPause unregisters and removes pending updates. A tip line shows a text
 * resource in a color resource and is changed only when either id differs from the last one
 * applied.
 */
package fi.fennovo.goteam.client.fragments.activity;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.events.CoordinateUpdatedEvent;
import fi.fennovo.goteam.client.events.HeadingUpdatedEvent;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.runtime.Heading;
import fi.fennovo.goteam.client.models.runtime.view.GuideViewModel;
import fi.fennovo.goteam.client.protocols.ViewManager;
import fi.fennovo.goteam.client.utilities.LocalizedFormatter;

public class GuideViewFragment extends ActivityViewFragment<GuideViewModel> {

    // Constant member variables
    private static final float ARROW_SCALE = 0.8f;

    // Member variables
    private ImageView mArrowImage;
    /**
     * Display whose rotation is subtracted from the arrow angle.
     */
    private Display mDisplay;
    private TextView mDirectionLabel;
    private TextView mDistanceLabel;
    private TextView mGuideTipLabel;
    private RelativeLayout mGuideTipContainer;
    /**
     * Text and color ids last applied to the tip; a text id of 0 means the tip is hidden, and -1
     * is used by updateTexts to force a refresh.
     */
    private int mPreviousGuideTipRes = 0;
    private int mPreviousGuideTipColorRes = 0;
    /**
     * One shared Runnable lets removeCallbacks in onPause drop every pending post; the isResumed
     * check covers posts that run after the pause anyway.
     */
    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            if (isResumed()) {
                update();
                setGuideTipText();
            }
        }
    };

    @Override
    public ViewManager.ViewId getViewId() {
        return ViewManager.ViewId.GUIDE_VIEW;
    }

    @Override
    public boolean needsRecreateToUpdate() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.view_guide, container, false);

        if (getModel() == null) {
            setModel(new GuideViewModel());
        }

        // The display is used to get the current screen rotation
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        mDisplay = windowManager.getDefaultDisplay();

        // Get reference to all the relevant UI components from XML
        mArrowImage = (ImageView)root.findViewById(R.id.view_guide_arrow);
        mDistanceLabel = (TextView)root.findViewById(R.id.view_guide_distance);
        mDirectionLabel = (TextView)root.findViewById(R.id.view_guide_heading_label);
        mGuideTipLabel = (TextView) root.findViewById(R.id.view_guide_tip_text);
        mGuideTipContainer = (RelativeLayout) root.findViewById(R.id.view_guide_tip_container);

        setGuideTipText();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hide the arrow until the first posted update has run
        mArrowImage.setVisibility(View.INVISIBLE);

        // The arrow stays invisible until this first update has set its matrix, so it is never
        // shown unrotated.
        getHostFragment().getHandler().post(new Runnable() {
            @Override
            public void run() {
                mUpdater.run();
                mArrowImage.setVisibility(View.VISIBLE);
            }
        });

        Helpers.registerEvents(this, true);
    }

    @Override
    public void onPause() {
        Helpers.registerEvents(this, false);
        // Only pending mUpdater posts are removed; the first-update runnable may still run, but
        // mUpdater skips its work when not resumed.
        getHostFragment().getHandler().removeCallbacks(mUpdater);
        super.onPause();
    }

    private void update() {

        GeoCoordinate coordinate = getActivityData().getCoordinate();

        if (getModel().getShowAlertArrow()) {
            mArrowImage.setImageResource(R.drawable.arrow_red);
        } else {
            mArrowImage.setImageResource(R.drawable.arrow_green);
        }

        update(
                getModel().getTarget().calculateTargetFrom(coordinate),
                getModel().getTarget().calculateDistanceFrom(coordinate));
    }

    /**
     * Worked example: a 400x600 view with 100x150 arrow bounds picks width, giving scale 4, then
     * 3.2 after ARROW_SCALE; the arrow becomes 320x480 and is shifted by 40 and 60 to center it.
     */
    private void update(GeoCoordinate target, double distance) {

        Heading headingToTarget = getActivityData().getCoordinate().calculateBearingTo(target);

        Rect arrowBounds = mArrowImage.getDrawable().getBounds();

        int maxWidth = mArrowImage.getMeasuredWidth();
        int maxHeight = mArrowImage.getMeasuredHeight();

        float scale;

        // The arrow is fitted against the smaller of the view's measured sides.
        if (maxWidth < maxHeight)
            scale = ((float)maxWidth) / ((float) arrowBounds.width());
        else
            scale = ((float)maxHeight) / ((float) arrowBounds.height());

        scale = scale * ARROW_SCALE;

        float scaledWidth = arrowBounds.width() * scale;
        float scaledHeight = arrowBounds.height() * scale;

        // Angle is counted in clock wise order, with up being 0 360 making on full cycle.
        float angle = (float)(headingToTarget.getAngle() - getActivityData().getHeading().getAngle()) - getDisplayRotationAngle();

        Matrix matrix = new Matrix();

        matrix.postScale(scale, scale);
        // Rotation is about the scaled image's center, and the translation then centers that image
        // in the view.
        matrix.postRotate(angle, 0.5f * scaledWidth, 0.5f * scaledHeight);
        matrix.postTranslate(0.5f * (maxWidth - scaledWidth), 0.5f * (maxHeight - scaledHeight));

        mArrowImage.setImageMatrix(matrix);
        mDistanceLabel.setText(LocalizedFormatter.localized(distance, LocalizedFormatter.FormatType.SHORT));
        mDirectionLabel.setText(headingToTarget.localizedCompassPoint(8));
    }

    private float getDisplayRotationAngle() {

        float displayRotationAngle = 0;
        int displayRotation = mDisplay.getRotation();

        // Any other rotation, including ROTATION_0, leaves the angle at 0.
        if (displayRotation == Surface.ROTATION_90) {
            displayRotationAngle = 90;
        } else if (displayRotation == Surface.ROTATION_180) {
            displayRotationAngle = 180;
        } else if (displayRotation == Surface.ROTATION_270) {
            displayRotationAngle = 270;
        }

        return displayRotationAngle;
    }

    /**
     * Event handlers only post mUpdater, so the view update runs on the host handler's thread
     * rather than on the thread that posted the event.
     */
    public void onEvent(CoordinateUpdatedEvent __) {
        getHostFragment().getHandler().post(mUpdater);
    }

    public void onEvent(HeadingUpdatedEvent __) {
        getHostFragment().getHandler().post(mUpdater);
    }

    // ------------------------------------------------------------------------------------------------------------------
    // Tip

    private void setGuideTipText() {
        setGuideTipText(getModel().getHintTextResourceId(), getModel().getHintTextColorResourceId());
    }

    private void setGuideTipText(int textRes, int colorRes) {
        // Skips the work when both ids are unchanged, since the updater calls this on every
        // coordinate or heading change.
        if (mPreviousGuideTipRes != textRes || mPreviousGuideTipColorRes != colorRes) {
            mPreviousGuideTipRes = textRes;
            mPreviousGuideTipColorRes = colorRes;
            if (textRes != 0) {
                // The color is resolved only when text is shown, so a color id of 0 is harmless
                // with a text id of 0.
                int color = getResources().getColor(colorRes);
                mGuideTipLabel.setText(textRes);
                mGuideTipLabel.setTextColor(color);
                mGuideTipContainer.setVisibility(View.VISIBLE);
            } else {
                mGuideTipLabel.setText("");
                mGuideTipContainer.setVisibility(View.GONE);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------
    // ActivityViewFragment overrides

    @Override
    protected void updateTexts(View root) {
        // Setting the stored id to -1 makes the comparison differ, so the same tip text and color
        // are applied again; if it is already -1 nothing is refreshed.
        if (mPreviousGuideTipRes != -1) {
            int key = mPreviousGuideTipRes;
            mPreviousGuideTipRes = -1;
            setGuideTipText(key, mPreviousGuideTipColorRes);
        }
    }
}
