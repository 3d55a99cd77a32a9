/*
 * Reads a link's caption and URL from a chunk's JSON raw data.
 */
package fi.fennovo.goteam.client.models.backend.task_element_data;

import com.fasterxml.jackson.databind.JsonNode;

import fi.fennovo.goteam.client.models.backend.activity.DataChunk;

/**
 * A link button: its caption and target URL. Both are "" when absent, never null.
 */
public class WeblinkTaskElementData extends TaskElementData {

    /**
     * Start as "" so an object that never ran initWithRawData also returns non-null values.
     */
    private String textData = "";
    private String urlData = "";

    /**
     * The raw data is a JSON object {"textData":"Open","urlData":"https://..."}.
     */
    @Override
    public TaskElementData initWithRawData(DataChunk chunk) {
        JsonNode node = rawJson(chunk);
        // asText("") gives "" for a missing or null key. A number gives its text form, so 5 gives
        // "5".
        textData = node.path("textData").asText("");
        urlData = node.path("urlData").asText("");
        return this;
    }

    public String getTextData() {
        return textData;
    }

    public String getUrlData() {
        return urlData;
    }
}
