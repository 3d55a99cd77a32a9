/*
 * View model for a map screen: a target, an activity backend, checkpoints, zone visibility flags
 * and hint text and color resource ids. Forbidden zones are shown by default while start, finish
 * and activity zones stay hidden until enabled. Checkpoints, target and backend stay null until
 * set.
 */
package fi.fennovo.goteam.client.models.runtime.view;

import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;
import fi.fennovo.goteam.client.network.ActivityBackend;
import fi.fennovo.goteam.client.protocols.Target;

import java.util.List;

public class MapViewModel extends ViewModel {

    private Target target;
    /**
     * Holds a reference to the backend itself, so whoever sets it shares that instance with this
     * view model.
     */
    private ActivityBackend backend;
    private boolean showStartZone = false;
    private boolean showFinishZone = false;
    private boolean showActivityZone = false;
    /**
     * The only zone flag that defaults to true.
     */
    private boolean showForbiddenZones = true;
    /**
     * Null until setCheckpoints runs, unlike the lists in ConnectionSelectionViewModel that start
     * empty.
     */
    private List<Checkpoint> checkpoints;
    private int hintTextResourceId = 0;
    private int hintTextColorResourceId = 0;

    public MapViewModel() {}

    public Target getTarget() { return target; }
    public void setTarget(Target value) { target = value; }

    public ActivityBackend getBackend() { return backend; }
    public void setBackend(ActivityBackend value) { backend = value; }

    public List<Checkpoint> getCheckpoints() { return checkpoints; }
    public void setCheckpoints(List<Checkpoint> value) { checkpoints = value; }

    public boolean getShowStartZone() { return showStartZone; }
    public void setShowStartZone(boolean value) { showStartZone = value; }

    public boolean getShowFinishZone() { return showFinishZone; }
    public void setShowFinishZone(boolean value) { showFinishZone = value; }

    public boolean getShowActivityZone() { return showActivityZone; }
    public void setShowActivityZone(boolean value) { showActivityZone = value; }

    public boolean getShowForbiddenZones() { return showForbiddenZones; }
    public void setShowForbiddenZones(boolean value) { showForbiddenZones = value; }

    public int getHintTextResourceId() { return hintTextResourceId; }
    public void setHintTextResourceId(int resourceId) { hintTextResourceId = resourceId; }

    public int getHintTextColorResourceId() { return hintTextColorResourceId; }
    public void setHintTextColorResourceId(int colorId) { hintTextColorResourceId = colorId; }
}
