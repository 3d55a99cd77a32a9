package fi.fennovo.goteam.client.events;

/**
 * This event is fired when the team has reached the activity's finish area
 *
 */
public class TeamReachedFinishArea {
}
