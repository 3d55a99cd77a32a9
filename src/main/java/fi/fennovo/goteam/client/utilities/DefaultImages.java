/*
 * Returns bundled default images for server groups and activities in three forms: an async
 * Promise, a decoded Bitmap, or raw bytes. Each method delegates to ImageDecoder with a fixed raw
 * resource. Every method accepts an index, but none reads it, so every index yields the same
 * resource.
 */
package fi.fennovo.goteam.client.utilities;

import android.content.Context;
import android.graphics.Bitmap;

import fi.fennovo.goteam.client.R;

public class DefaultImages {
    
    // TODO use different image resources if needed
    
    public static Promise defaultImageForServerGroupAsync(Context context, int index) {
        return ImageDecoder.decodeRawResourceAsync(context, R.raw.default_service_provider_image);
    }
    
    public static Bitmap defaultImageForServerGroup(Context context, int index) {
        return ImageDecoder.decodeRawResource(context, R.raw.default_service_provider_image);
    }
    
    public static byte[] defaultImageDataForServerGroup(Context context, int index) {
        return ImageDecoder.readRawResourceData(context, R.raw.default_service_provider_image);
    }
    
    public static Promise defaultImageForActivityAsync(Context context, int index) {
        return ImageDecoder.decodeRawResourceAsync(context, R.raw.default_activity_image);
    }
    
    public static Bitmap defaultImageForActivity(Context context, int index) {
        return ImageDecoder.decodeRawResource(context, R.raw.default_activity_image);
    }
    
    public static byte[] defaultImageDataForActivity(Context context, int index) {
        return ImageDecoder.readRawResourceData(context, R.raw.default_activity_image);
    }
}
