/*
 * View model for guiding toward a target, carrying hint text and color resource ids and an alert
 * arrow flag.
 */
package fi.fennovo.goteam.client.models.runtime.view;

import fi.fennovo.goteam.client.protocols.Target;

public class GuideViewModel extends ViewModel {

    /**
     * Both resource ids start at 0 and the target starts null until the setters run.
     */
    private int hintTextResourceId = 0;
    private int hintTextColorResourceId = 0;
    private boolean showAlertArrow = false;
    private Target target;

    public GuideViewModel() {}

    public Target getTarget() { return target; }
    public void setTarget(Target value) { target = value; }

    public int getHintTextResourceId() { return hintTextResourceId; }
    public void setHintTextResourceId(int resourceId) { hintTextResourceId = resourceId; }

    public int getHintTextColorResourceId() { return hintTextColorResourceId; }
    public void setHintTextColorResourceId(int colorId) { hintTextColorResourceId = colorId; }

    /**
     * Uses a get prefix for the boolean, like the other view models in this package.
     */
    public boolean getShowAlertArrow() { return showAlertArrow; }
    public void setShowAlertArrow(boolean value) { showAlertArrow = value; }
}
