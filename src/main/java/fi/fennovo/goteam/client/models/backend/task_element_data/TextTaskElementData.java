/*
 * Keeps the chunk's raw data as a single string, unparsed.
 */
package fi.fennovo.goteam.client.models.backend.task_element_data;

import fi.fennovo.goteam.client.models.backend.activity.DataChunk;

/**
 * Plain text: a text, a YouTube id, a webpage URL, a correct-answer pattern or a team's text answer.
 */
public class TextTaskElementData extends TaskElementData {

    private String text;

    @Override
    public TaskElementData initWithRawData(DataChunk chunk) {
        // Copied as is, with no trimming or parsing; a null raw value leaves text null.
        text = chunk.getRawData();
        return this;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
