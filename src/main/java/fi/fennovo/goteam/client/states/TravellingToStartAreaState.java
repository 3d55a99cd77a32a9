/*
 * Guides the team to the activity's start area. Arrival moves straight to WaitingForLaunchState,
 * either on entry for a no-GPS game or a team already inside the area, or later on a coordinate
 * update that falls inside it. While travelling, QR scanning and on-demand tasks are disabled, and
 * the map/compass button toggles between the map and guide views.
 */
package fi.fennovo.goteam.client.states;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.events.CoordinateUpdatedEvent;
import fi.fennovo.goteam.client.events.MapCompassButtonClickedEvent;
import fi.fennovo.goteam.client.models.runtime.view.GuideViewModel;
import fi.fennovo.goteam.client.models.runtime.view.MapViewModel;
import fi.fennovo.goteam.client.protocols.ViewManager;

import java.util.Map;

public class TravellingToStartAreaState
    extends TravellingState<Object> {
    
    @Override
    public void enterWithResumingFlag(boolean resuming, Map<String, Object> extraInfo) {

        super.enterWithResumingFlag(resuming, extraInfo);

        // A no-GPS game counts as arrived at once and skips event registration, so no coordinate
        // or button handlers run.
        if (getActivityTemplate().getNoGpsGame() || getActivityTemplate().getStartArea().containsCoordinate(mActivityData.getCoordinate())) {
            startAreaReached();
        } else {
            Helpers.registerEvents(this, true);

            showMapOrGuideView();
        }
    }

    @Override
    public String getPersistenceId() {
        return "travellingToStartAreaState";
    }

    @Override
    public boolean canScanQRCodes() { return false; }

    @Override
    public boolean canPerformOnDemandTasks() { return false; }

    @Override
    protected void guideViewChangeHook(GuideViewModel model) {
        model.setTarget(getActivityTemplate().getStartArea());
        model.setHintTextResourceId(R.string.state_owts_guide_to_start);
        model.setHintTextColorResourceId(R.color.green_color);
    }

    /**
     * The map view targets the start area, shows its zone and adds green hint text. The guide hook
     * does the same except for the zone.
     */
    @Override
    protected void mapViewChangeHook(MapViewModel model) {
        model.setTarget(getActivityTemplate().getStartArea());
        model.setHintTextResourceId(R.string.state_owts_map_to_start);
        model.setHintTextColorResourceId(R.color.green_color);
        model.setShowStartZone(true);
    }

    /**
     * Each coordinate update is tested against the start area, and the first one inside it changes
     * state.
     */
    public void onEvent(CoordinateUpdatedEvent event) {
        if (getActivityTemplate().getStartArea().containsCoordinate(event.getObject()))
            startAreaReached();
    }

    public void onEvent(MapCompassButtonClickedEvent event) {
        Log.d("GoTeam", "Team pushed compass/map button");

        if (mViewManager.isCurrentView(ViewManager.ViewId.MAP_VIEW)) {
            showGuideView();
        } else {
            showMapView();
        }
    }
    
    private void startAreaReached() {
        Log.d("GoTeam", "Start area reached");

        mStateChanger.changeState(WaitingForLaunchState.class, null);
    }
}
