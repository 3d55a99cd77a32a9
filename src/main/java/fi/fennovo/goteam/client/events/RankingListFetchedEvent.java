package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.ranking_list.TeamRanking;

import java.util.List;

/**
 * Event for adding ranking list to presenter and for updating activity header
 * 
 */
public class RankingListFetchedEvent extends PayloadAbstractEvent<List<TeamRanking>> {
	
	/**
	 * The list reference is shared, not copied; later changes by the poster show through.
	 */
	public RankingListFetchedEvent(List<TeamRanking> list) {
		super(list);
	}
	
}
