/*
 * A bean for a coloured map line whose points are held as one JSON string. The Jackson setter
 * turns whatever the server sends into that string, and the getter hands it back unparsed.
 */
package fi.fennovo.goteam.client.models.backend;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A line drawn on the map. The path is JSON text: an array of {"lat":..,"lng":..} points.
 */
public class CustomPath {

    private String color;
    private String path;

    /**
     * "#rrggbb", or null for the default colour.
     */
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getPath() {
        return path;
    }

    /**
     * Takes the path either as JSON text or as a JSON array, and keeps it as text.
     */
    @JsonSetter("path")
    public void setPath(JsonNode path) {
        if (path == null || path.isNull())
            this.path = null;
        else
            this.path = path.isTextual() ? path.asText() : path.toString();
    }
}
