/*
 * Holds option labels parsed from an element's raw JSON by initWithRawData. It accepts either of
 * two shapes and appends each label in order.
 */
package fi.fennovo.goteam.client.models.backend.task_element_data;

import com.fasterxml.jackson.databind.JsonNode;

import fi.fennovo.goteam.client.models.backend.activity.DataChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * The option labels of a checkbox or radio group element, in display order.
 */
public class CheckboxTaskElementData extends TaskElementData {

    private List<String> checkboxTexts = new ArrayList<String>();

    /**
     * The raw data is a JSON array of labels, e.g. ["red","green"], or an object holding it as
     * "checkboxTexts".
     */
    @Override
    public TaskElementData initWithRawData(DataChunk chunk) {
        JsonNode node = rawJson(chunk);
        if (node.isObject()) {
            // path returns a missing node rather than null when the field is absent, and iterating
            // a missing node yields nothing, so the list stays empty.
            node = node.path("checkboxTexts");
        }
        for (JsonNode text : node) {
            // asText turns a non-string entry into its text, so 3 becomes "3". Labels are
            // appended, so calling this twice lists each label twice.
            checkboxTexts.add(text.asText());
        }
        return this;
    }

    public List<String> getCheckboxTexts() {
        return checkboxTexts;
    }
}
