/*
 * Builds on the text request: TextTask decodes the body to a String, and onFinishText parses it
 * into a JsonNode tree on the main thread before passing it to onFinishJson.
 */
package fi.brivevo.androidutilslib.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fi.brivevo.androidutilslib.context.WorkContext;

import java.io.IOException;

/**
 * Request whose answer body is parsed as JSON with the task's ObjectMapper; a body that does not
 * parse counts as an error.
 */
public class JsonTask extends TextTask {
    private ObjectMapper mObjectMapper = new ObjectMapper();

    public JsonTask(WorkContext workContext, String url) {
        super(workContext, url);
    }

    /**
     * The mapper is read when the answer arrives, so set it before startParallel.
     */
    public void setObjectMapper(ObjectMapper objectMapper) {
        mObjectMapper = objectMapper;
    }

    /** The parsed body of a 2xx answer; main thread. */
    protected void onFinishJson(JsonNode json) {
    }

    @Override
    protected void onFinishText(String text) {
        JsonNode json;
        try {
            // Parsing runs on the main thread after the download, so a parse failure goes straight
            // to onError without another try and keeps the 2xx status.
            json = mObjectMapper.readTree(text);
        } catch (IOException e) {
            onError();
            return;
        }
        onFinishJson(json);
    }
}
