/*
 * Wraps the team ranking list from the backend, stored and returned as given.
 */
package fi.fennovo.goteam.client.models.backend.ranking_list;

import java.util.List;

public class TeamRankingList {
    private List<TeamRanking> rankingList;

    public List<TeamRanking> getRankingList() {
        return rankingList;
    }

    public void setRankingList(List<TeamRanking> rankingList) {
        this.rankingList = rankingList;
    }
}
