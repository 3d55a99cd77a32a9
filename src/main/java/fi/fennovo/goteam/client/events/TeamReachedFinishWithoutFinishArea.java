package fi.fennovo.goteam.client.events;

/**
 * Fired when the team reached the finish checkpoint, but the activity does not have a finish area, and the team forfeited from the latter-inactive-phase, for which a chance was given. 
 */
public class TeamReachedFinishWithoutFinishArea {
}
