/*
 * Active while the team is outside the activity zone or inside a forbidden zone. It reuses the
 * travelling map and guide views but points them at the out-of-zone data, with red hint text and
 * alert markers for each case. While it is active, on-demand tasks and QR scanning are blocked,
 * and the compass button toggles between the map and the guide. A BackToValidActivityZoneEvent
 * pops this state from the stack.
 */
package fi.fennovo.goteam.client.states;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.events.BackToValidActivityZoneEvent;
import fi.fennovo.goteam.client.events.MapCompassButtonClickedEvent;
import fi.fennovo.goteam.client.models.runtime.view.GuideViewModel;
import fi.fennovo.goteam.client.models.runtime.view.MapViewModel;
import fi.fennovo.goteam.client.protocols.ViewManager;

import java.util.Map;

public class OutOfActivityZoneState extends TravellingState<Object>
{
    //  ---- StateMachineNode:Overrides -----------------------------------------------------------------------------

    @Override
    public void enterWithResumingFlag(boolean resuming, Map<String, Object> changeData)
    {
        super.enterWithResumingFlag(resuming, changeData);

        // Registering for events enables the compass toggle and the pop on return to the zone
        // below; without it this state has no way to leave.
        showMapOrGuideView();

        Helpers.registerEvents(this, true);
    }


    /**
     * Get unique id for this state
     *
     * @return Unique id string
     */
    @Override
    public String getPersistenceId()
    {
        return "outOfActivityZoneState";
    }


    // ---- State:Overrides --------------------------------------------------------------------------------------------------

    @Override
    public boolean canPerformOnDemandTasks()
    {
        return false;
    }

    @Override
    public boolean canScanQRCodes()
    {
        return false;
    }

    @Override
    protected boolean shouldHandleOutOfActivityZone()
    {
        // Returns false, as this state already covers being out of the zone.
        return false;
    }


    // ---- TravellingState:Overrides ----------------------------------------------------------------------------------------

    @Override
    protected void guideViewChangeHook(GuideViewModel model)
    {
        model.setTarget(mActivityData.getOutsideOfActivityZoneData());

        // Only the two named location types add an alert arrow and hint; any other type gets only
        // the target set above.
        switch (mActivityData.getOutsideOfActivityZoneData().getTeamLocationType())
        {
            case OutsideActivityZone:
                model.setShowAlertArrow(true);
                model.setHintTextResourceId(R.string.view_guide_hint_outside_game_area);
                model.setHintTextColorResourceId(R.color.text_guide_hint_foreground_red);
                break;

            case InsideForbiddenZone:
                model.setShowAlertArrow(true);
                model.setHintTextResourceId(R.string.view_guide_hint_forbidden_zone);
                model.setHintTextColorResourceId(R.color.text_guide_hint_foreground_red);
                break;
        }
    }

    @Override
    protected void mapViewChangeHook(MapViewModel model)
    {
        model.setTarget(mActivityData.getOutsideOfActivityZoneData());

        // On the map the matching area is highlighted: the activity zone when the team is outside
        // it, the forbidden zones when the team is inside one.
        switch (mActivityData.getOutsideOfActivityZoneData().getTeamLocationType())
        {
            case OutsideActivityZone:
                model.setShowActivityZone(true);
                model.setHintTextResourceId(R.string.view_map_outside_game_area);
                model.setHintTextColorResourceId(R.color.red_color);
                break;

            case InsideForbiddenZone:
                model.setShowForbiddenZones(true);
                model.setHintTextResourceId(R.string.view_map_hint_forbidden_zone);
                model.setHintTextColorResourceId(R.color.red_color);
                break;
        }
    }


    // ---- UI events -------------------------------------------------------------------------------------------------------

    public void onEvent(MapCompassButtonClickedEvent event)
    {
        Log.d("GoTeam", "Team pushed compass/map button");

        // Toggles between the two views: from the map to the guide, and from any other view to the
        // map.
        if (mViewManager.isCurrentView(ViewManager.ViewId.MAP_VIEW))
        {
            showGuideView();
        }
        else
        {
            showMapView();
        }
    }


    // ---- Events from elsewhere ----------------------------------------------------------------------------------------------

    public void onEvent(BackToValidActivityZoneEvent event)
    {
        // Popping returns to the state beneath this one on the stack.
        mStateChanger.popState();
    }
}
