/*
 * Reads an inclusive range of doubles from a chunk's JSON raw data. When only one bound is a
 * number, that bound is copied into the other.
 */
package fi.fennovo.goteam.client.models.backend.task_element_data;

import com.fasterxml.jackson.databind.JsonNode;

import fi.fennovo.goteam.client.models.backend.activity.DataChunk;

/**
 * An inclusive number range. A team's answer is a single number, stored with start == end.
 */
public class NumberRangeTaskElementData extends TaskElementData {

    private Double start;
    private Double end;

    /**
     * The raw data is a JSON object {"start":1.5,"end":2}. A single given bound is used for both.
     */
    @Override
    public TaskElementData initWithRawData(DataChunk chunk) {
        // rawJson never returns null, so the path calls below are safe even for absent or
        // unparsable data.
        JsonNode node = rawJson(chunk);
        start = number(node.path("start"));
        end = number(node.path("end"));
        // For example, {"end":3} gives 3..3 and {"start":1.5} gives 1.5..1.5. When neither bound
        // is a number, both stay null.
        if (start == null) {
            start = end;
        } else if (end == null) {
            end = start;
        }
        return this;
    }

    private static Double number(JsonNode node) {
        // Only JSON number nodes count. A string such as "2" or a missing key gives null.
        return node.isNumber() ? Double.valueOf(node.asDouble()) : null;
    }

    public Double getStart() {
        return start;
    }

    public void setStart(Double start) {
        this.start = start;
    }

    public Double getEnd() {
        return end;
    }

    public void setEnd(Double end) {
        this.end = end;
    }
}
