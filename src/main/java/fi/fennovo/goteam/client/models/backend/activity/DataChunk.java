/*
 * A bean whose two fields, a nullable id and a raw string, are both optional.
 */
package fi.fennovo.goteam.client.models.backend.activity;

/**
 * A piece of activity data: inline text or JSON in rawData, or binary content fetched by id.
 */
public class DataChunk {

    /**
     * Boxed Long, so an absent id stays null instead of becoming 0.
     */
    private Long id;
    private String rawData;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }
}
