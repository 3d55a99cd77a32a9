/*
 * Guides the team to the activity's finish area. Arrival counts at once on entry for a no-GPS game
 * or when the team is already inside the area, and otherwise is detected on a later coordinate
 * update. Arrival only posts TeamReachedFinishArea on the default EventBus and leaves the state
 * change to whoever handles it. A fresh entry with extra info first shows the end-of-activity
 * message, and the map/compass button toggles between the map and guide views.
 */
package fi.fennovo.goteam.client.states;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.events.CoordinateUpdatedEvent;
import fi.fennovo.goteam.client.events.MapCompassButtonClickedEvent;
import fi.fennovo.goteam.client.events.TeamReachedFinishArea;
import fi.fennovo.goteam.client.models.runtime.view.GuideViewModel;
import fi.fennovo.goteam.client.models.runtime.view.MapViewModel;
import fi.fennovo.goteam.client.protocols.ViewManager;

import java.util.Map;

public class TravellingToFinishAreaState
    extends TravellingState<Object> {

    private boolean mReachedDialogShowing = false;
    
    @Override
    public void enterWithResumingFlag(boolean resuming, Map<String, Object> extraInfo) {

        super.enterWithResumingFlag(resuming, extraInfo);

        // In a no-GPS game the area is treated as reached at once, and the state never registers
        // for coordinate or button events.
        if (getActivityTemplate().getNoGpsGame() || getActivityTemplate().getFinishArea().containsCoordinate(mActivityData.getCoordinate())) {
            finishAreaReached();
        } else {
            // A non-null extraInfo on a fresh entry must carry an "endactivitymessage" value,
            // because toString is called on it directly.
            if (!resuming && extraInfo != null) {
                mViewManager.showDialog(new SimpleDialog.Builder()
                        .text(extraInfo.get("endactivitymessage").toString())
                        .build());
            }

            Helpers.registerEvents(this, true);

            showMapOrGuideView();
        }
    }

    @Override
    public String getPersistenceId() {
        return "travellingToFinishAreaState";
    }

    @Override
    public boolean canScanQRCodes() { return false; }

    /**
     * Both hooks point the views at the finish area with green hint text, and the map also draws
     * the finish zone.
     */
    @Override
    protected void guideViewChangeHook(GuideViewModel model) {
        model.setTarget(getActivityTemplate().getFinishArea());
        model.setHintTextResourceId(R.string.state_owtf_guide_to_finish);
        model.setHintTextColorResourceId(R.color.green_color);
    }

    @Override
    protected void mapViewChangeHook(MapViewModel model) {
        model.setTarget(getActivityTemplate().getFinishArea());
        model.setHintTextResourceId(R.string.state_owtf_map_to_finish);
        model.setHintTextColorResourceId(R.color.green_color);
        model.setShowFinishZone(true);
    }

    /**
     * Checked on every coordinate update received while registered, against the same finish area
     * used on entry.
     */
    public void onEvent(CoordinateUpdatedEvent event) {
        if (getActivityTemplate().getFinishArea().containsCoordinate(event.getObject()))
            finishAreaReached();
    }

    public void onEvent(MapCompassButtonClickedEvent event) {
        Log.d("GoTeam", "Team pushed compass/map button");

        if (mViewManager.isCurrentView(ViewManager.ViewId.MAP_VIEW)) {
            showGuideView();
        } else {
            showMapView();
        }
    }
    
    private void finishAreaReached() {
        Log.d("GoTeam", "Finish area reached");

        EventBus.getDefault().post(new TeamReachedFinishArea());
    }
}
