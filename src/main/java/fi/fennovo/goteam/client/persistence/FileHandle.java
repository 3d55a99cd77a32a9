package fi.fennovo.goteam.client.persistence;

import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.models.runtime.BinData;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A handle for a file. It may or may not exist.
 * <p>
 * A handle is also at the same time a reader and a writer for a {@link java.io.File}.
 * It keeps at most one input stream and one output stream open at a time.
 * </p>
 */
public class FileHandle {
    /**
     * The handle owns at most one open input and one open output stream, held in these fields.
     */
    private File       mHandle;
    private InputStream mIStream = null;
    private OutputStream mOStream = null;

    public FileHandle(Uri uri) {
        mHandle = new File(uri.getPath());
    }

    /**
     * Package-private: FileManager builds its handles from File paths through this constructor.
     */
    FileHandle(File handle) {
        mHandle = handle;
    }

    /** Check whether the handles file exists on the storage media. */
    public boolean exists() {
        return mHandle.exists();
    }

    public File getFile() { return mHandle; }

    // MARK: - Model and JSON stuff.

    /**
     * Save an object as JSON.
     *
     * @param obj Any object; it is converted to JSON and written to the file.
     * @return True, if everything worked out. False, if not.
     */
    public boolean saveModel(Object obj) {
        boolean success;
        // The file is overwritten with the whole JSON text in UTF-8, never appended.
        String json = Helpers.toJSON(obj);

        try {
            success = saveBin(json.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e("GoTeam", "Charset-error", e);
            success = false;
        }
        return success;
    }

    /** Writes the bytes to the file. */
    private boolean saveBin(byte[] bytes) {
        boolean result = true;
        try {
            // FileOutputStream truncates an existing file first, so a failed write can leave it
            // empty or partial. Any exception, such as a missing parent directory, yields false.
            final OutputStream os = new FileOutputStream(mHandle);
            os.write(bytes);
            os.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /** Loads the file's JSON content as an object of the given class, or <b>null</b>. */
    public <T> T loadModelOfClass(Class<? extends T> theClass) {
        T result = null;
        // Null when the file is missing or cannot be read.
        byte[] data = loadBin();

        if (data != null) {
            try {
                result = Helpers.toObject(new String(data, "utf-8"), theClass);
            } catch (UnsupportedEncodingException e) {
                Log.e("GoTeam", "Charset-error", e);
            }
        }

        return result;
    }

    /** Load an object. Returns null, if the handled file does not contain a JSON. */
    public JsonNode loadObject() {
        JsonNode result = null;
        byte[] data = loadBin();

        if (data != null) {
            try {
                String string = new String(data, "utf-8");
                result = Helpers.toObject(string);
            } catch (UnsupportedEncodingException e) {
                Log.e("GoTeam", "Charset-error", e);
            }
        }

        return result;
    }

    /**
     * Save a binary.
     *
     * @param data Must not be <b>null</b>.
     * @return True, if everything worked out. False, if not.
     */
    public boolean saveBinary(final BinData data) {
        // The whole file is replaced by the wrapped bytes.
        return saveBin(data.getData());
    }

    /**
     * @return The file's content as a binary, or <b>null</b> if file was not found.
     */
    public BinData loadBinary() {
        final byte[] data = loadBin();
        return (data == null ? null : new BinData(data));
    }

    /**
     * @return The content of the contained file as byte-array, or
     * <b>null</b>, if no such file exists.
     */
    private byte[] loadBin() {
        byte[] result = null;
        int count;
        if (!mHandle.exists()) {
            Log.e("GoTeam", "File \"" + mHandle.getAbsolutePath() + "\" not found.");
        } else {
            try {
                final InputStream is = new FileInputStream(mHandle);
                // The array is sized from the file length at this moment. An empty file gives
                // count 0, and reading into a zero-length array returns 0, so the result is an
                // empty array, not null.
                count = (int) mHandle.length();
                result = new byte[count];
                int read = is.read(result);
                is.close();
                if (read == -1) {
                    result = null;
                } else if (read != count) {
                    Log.w("GoTeam", "Expected " + count + ", got " + read + " bytes.");
                }
            } catch (final IOException e) {
                Log.e("GoTeam", "Error on binary loading", e);
                result = null;
            }
        }

        return result;
    }

    /** Access an input-stream. Returns <b>null</b>, if the handled file does not exist. */
    public InputStream inputStream() {
        InputStream result;
        try {
            // Opening a new input stream closes the previous one, so a caller must not keep using
            // an earlier stream from this handle.
            mIStream = close(mIStream);
            mIStream = new FileInputStream(mHandle);
            result = mIStream;
        } catch (FileNotFoundException e) {
            Log.e("GoTeam", "Error opening file", e);
            result = null;
        }

        return result;
    }

    /** Access an output-stream. */
    public OutputStream outputStream() {
        OutputStream result;
        try {
            mOStream = close(mOStream);
            // Opening an output stream truncates the file and closes any previously returned
            // output stream.
            mOStream = new FileOutputStream(mHandle);
            result = mOStream;
        } catch (FileNotFoundException e) {
            Log.e("GoTeam", "Error opening file", e);
            result = null;
        }

        return result;
    }

    /** Stop and close open streams. */
    public void close() {
        mIStream = close(mIStream);
        mOStream = close(mOStream);
    }

    /**
     * Returns null once the stream is closed. If close throws, the same stream is returned, so the
     * field keeps it until the next open replaces it.
     */
    private <T extends Closeable> T close(T stream) {
        if (stream != null) {
            try {
                stream.close();
                stream = null;
            } catch (IOException e) {
                Log.e("GoTeam", "Closing stream failed", e);
            }
        }

        return stream;
    }

    /** Removes a file. */
    public boolean delete() {
        // Deletes only this path. File.delete fails on a non-empty directory.
        return mHandle.delete();
    }

}
