package fi.fennovo.goteam.client.states;

import fi.fennovo.goteam.client.Config;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;

import java.util.Map;

/**
 * This class represents the initial state in a new activity.
 *
 * Allows activity to be started with empty state stack. When entered, changes
 * to the start area travelling state if the activity has a start area,
 * otherwise to the waiting for launch state.
 *
 */
public class StartState extends State<Object>
{
    //  ---- StateMachineNode:Overrides -----------------------------------------------------------------------------

    @Override
    public void enterWithResumingFlag(boolean isResuming, Map<String, Object> changeData)
    {
        super.enterWithResumingFlag(isResuming, changeData);

        // Runs before the state change, so the next state starts from the placed coordinate.
        if(getActivityTemplate().getNoGpsGame()){
            //Set random location near the center of the activity zone and move there.
            setFakeCoordinateToCenterOfActivityZone();
        }

        // The presence of a start area decides the first state. There is no path that stays in
        // this state.
        if(getActivityTemplate().getStartArea() != null)
        {
            Log.d("GoTeam", "Start area exists. Guiding team to it.");
            mStateChanger.changeState(TravellingToStartAreaState.class, null);
        }
        else
        {
            Log.d("GoTeam", "There is no start area. Start waiting for launch.");
            mStateChanger.changeState(WaitingForLaunchState.class, null);
        }
    }


    @Override
    public String getPersistenceId()
    {
        return "startState";
    }

    /***
     * Moves the team to a random coordinate near the center of the activity zone
     */
    private void setFakeCoordinateToCenterOfActivityZone()
    {
        GeoCoordinate fakeCoordinate = getActivityTemplate().getZone().calculateRandomCoordinateNearbyCenter(Config.FAKE_LOCATION_RANDOMIZATION_METERS);
        // If no coordinate is computed, the location is left unchanged.
        if( fakeCoordinate != null){
            mLocationManager.moveTo(fakeCoordinate);
        }
    }
}
