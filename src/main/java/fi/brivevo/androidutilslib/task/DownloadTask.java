/*
 * Streams the answer body into a temporary .part file in the target's directory through copyBody,
 * so progress callbacks still fire, and renames that file onto the target on success. The File is
 * the result object; onResult ignores it and calls onFinish on the main thread.
 */
package fi.brivevo.androidutilslib.task;

import fi.brivevo.androidutilslib.context.WorkContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Request whose answer body is written to a file. The body goes to a temporary file next to the
 * target first, so a failed try leaves the target as it was.
 */
public class DownloadTask extends NetworkTask {
    private final File mTarget;

    public DownloadTask(WorkContext workContext, String url, File target) {
        super(workContext, url);
        mTarget = target;
    }

    /** The whole body is in the target file; main thread. */
    protected void onFinish() {
    }

    @Override
    protected Object readBody(InputStream in, String charset) throws IOException {
        // Created in the target's own directory so renameTo stays on one file system;
        // createTempFile throws if the target name is shorter than three characters.
        File temp = File.createTempFile(mTarget.getName(), ".part", mTarget.getAbsoluteFile().getParentFile());
        boolean written = false;
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                copyBody(in, out);
            } finally {
                out.close();
            }
            if (!temp.renameTo(mTarget)) {
                throw new IOException("cannot move " + temp + " to " + mTarget);
            }
            written = true;
        } finally {
            // A throw from copyBody (including on cancel) or from the failed rename skips written
            // = true, so the partial file is deleted and NetworkTask counts the try as failed.
            if (!written) {
                temp.delete();
            }
        }
        return mTarget;
    }

    @Override
    protected void onResult(Object result) {
        onFinish();
    }
}
