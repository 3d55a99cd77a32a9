package fi.fennovo.goteam.client.events;

/**
 * This event is fired when the user / team  has joined to an activity.
 * The purpose is to notify other than the GestureBroadcaster aboout that the team  has joined to the activity
 * 
 */
public class TeamJoinedToActivity {
}
