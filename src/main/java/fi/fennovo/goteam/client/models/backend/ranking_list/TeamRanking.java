/*
 * A bean with a nullable id, a team name and integer points.
 */
package fi.fennovo.goteam.client.models.backend.ranking_list;

/**
 * One team's line in the ranking list.
 */
public class TeamRanking {

    /**
     * Boxed Long, so a line without an id keeps null rather than 0.
     */
    private Long id;
    private String name;
    private int points;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }
}
