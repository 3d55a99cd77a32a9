/*
 * Collects the whole body in memory through copyBody, so progress callbacks still fire, then
 * decodes it to a String that onResult passes to onFinishText on the main thread.
 */
package fi.brivevo.androidutilslib.task;

import fi.brivevo.androidutilslib.context.WorkContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Request whose answer body is delivered as a String (charset from Content-Type, else UTF-8).
 */
public class TextTask extends NetworkTask {
    public TextTask(WorkContext workContext, String url) {
        super(workContext, url);
    }

    /** The body of a 2xx answer; main thread. */
    protected void onFinishText(String text) {
    }

    @Override
    protected Object readBody(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyBody(in, out);
        // An unknown charset name throws UnsupportedEncodingException, an IOException, so that try
        // fails and is retried like an I/O error.
        return out.toString(charset != null ? charset : "UTF-8");
    }

    @Override
    protected void onResult(Object result) {
        onFinishText((String) result);
    }
}
