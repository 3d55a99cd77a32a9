/*
 * Registered by AppDriver.launch under MediaStore's authority. Only call does any work: it answers
 * any method name with a Bundle holding, under EXTRA_STREAM, a file Uri for the path passed as
 * arg. Query, getType and insert return null, and delete and update report zero rows.
 */
package fi.fennovo.goteam.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * The device's media provider, which Robolectric lacks: Android asks it to scan a camera intent's
 * file:// output (apps below SDK 30). It finds every file and keeps its file Uri.
 */
public class MediaScanner extends ContentProvider {
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The method name is ignored, so every call gets the same answer; a null arg would make
        // new File throw.
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }

    /**
     * True marks the provider as loaded; it keeps no state to set up.
     */
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
