/*
 * Base type for typed element data. Jackson picks the subclass by the name in the "dataType"
 * property. A subclass is filled from a DataChunk through initWithRawData. JSON-shaped subclasses
 * read the chunk through rawJson, which always hands back a node they can walk with path().
 */
package fi.fennovo.goteam.client.models.backend.task_element_data;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.models.backend.activity.DataChunk;

/**
 * Typed content of a task element's data or correct answer, and of a team's answer. The
 * "dataType" property keeps the subclass through the JSON copies that saving and sending make.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "dataType")
@JsonSubTypes({
        // The names here are written into "dataType". Renaming one makes earlier JSON copies fail
        // to map to their subclass.
        @JsonSubTypes.Type(value = TextTaskElementData.class, name = "text"),
        @JsonSubTypes.Type(value = MultimediaTaskElementData.class, name = "multimedia"),
        @JsonSubTypes.Type(value = CheckboxTaskElementData.class, name = "checkbox"),
        @JsonSubTypes.Type(value = CheckboxTaskElementAnswerData.class, name = "checkboxAnswer"),
        @JsonSubTypes.Type(value = NumberRangeTaskElementData.class, name = "numberRange"),
        @JsonSubTypes.Type(value = WeblinkTaskElementData.class, name = "weblink")
})
public abstract class TaskElementData {

    /**
     * Fills this object from the chunk's raw data and returns this.
     */
    public abstract TaskElementData initWithRawData(DataChunk chunk);

    /**
     * The chunk's raw data parsed as JSON; a missing node when there is none or it does not parse.
     */
    protected static JsonNode rawJson(DataChunk chunk) {
        // A null raw string skips parsing entirely. A null result from Helpers.toObject is also
        // caught on the next line.
        JsonNode node = chunk.getRawData() != null ? Helpers.toObject(chunk.getRawData()) : null;
        // MissingNode answers path() with further missing nodes, isNumber() with false and
        // asText(default) with the default. Callers can therefore read keys without null checks.
        return node != null ? node : MissingNode.getInstance();
    }
}
