/*
 * Static helpers shared across the client. They cover JSON conversion through one lazily built
 * Jackson ObjectMapper, attaching a JSON body or that mapper to network tasks, dialog width and
 * view background colors, EventBus registration, four cached typefaces, and stream copying. Every
 * JSON method calls ensureMapper first, so the same configuration governs all conversions. Parse
 * and serialization failures are logged and returned as null rather than thrown, so callers must
 * check results. getTAZTypeface returns null until loadTAZTypefaces has run.
 */
package fi.fennovo.goteam.client;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.event.EventBus;

import fi.brivevo.androidutilslib.task.JsonTask;
import fi.brivevo.androidutilslib.task.NetworkTask;
import fi.brivevo.httpclientandroidlib.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Helpers {

    /**
     * Built on first use and shared by every JSON method here and by each task handed it through
     * setMapperToTask, so any change to its settings affects all of them.
     */
    private static ObjectMapper sMapper = null;

    /**
     * Filled only by loadTAZTypefaces; null until then.
     */
    private static Typeface sNormalTypeface = null;
    private static Typeface sBoldTypeface = null;
    private static Typeface sItalicTypeface = null;
    private static Typeface sBoldItalicTypeface = null;

    /**
     * Unknown JSON fields are skipped instead of failing the bind, and properties are found
     * through getters and setters. Boolean isX() methods are not picked up automatically.
     */
    private static void ensureMapper() {
        if (sMapper == null) {
            sMapper = new ObjectMapper();
            sMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                    false);
            sMapper.configure(MapperFeature.AUTO_DETECT_GETTERS, true);
            sMapper.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
            sMapper.configure(MapperFeature.AUTO_DETECT_SETTERS, true);
        }
    }

    /**
     * NOTE: Uses serialization and deserialization
     * 
     * @param object
     * @return
     */
    public static <T> T clone(T object) {
        if (object == null)
            return null;
        // The deep copy is a round trip through JSON, so only properties the mapper can see and
        // set survive. A failed serialization or bind yields null.
        final String json = toJSON(object);
        if (json == null)
            return null;
        // Binds to the runtime class rather than T, so a subclass instance comes back as that same
        // subclass.
        return toObject(json, (Class<T>) object.getClass());
    }

    public static String toJSON(Object object) {
        ensureMapper();
        try {
            // Any exception, not only I/O errors, is logged and turned into null, which addPost
            // then treats as a failure.
            return sMapper.writeValueAsString(object);
        } catch (Exception e) {
            Log.e(Config.LOG_TAG, "Serialization failure.", e);
            return null;
        }
    }

    public static JsonNode toObject(String json) {
        ensureMapper();
        try {
            // Parses into an untyped tree without binding to a class; malformed text yields null.
            return sMapper.readTree(json);
        } catch (IOException e) {
            Log.e(Config.LOG_TAG, "Deserialization failure.", e);
            return null;
        }
    }

    public static <T> T toObject(JsonNode json, Class<T> clazz) {
        ensureMapper();
        try {
            return sMapper.treeToValue(json, clazz);
        } catch (IOException e) {
            Log.e(Config.LOG_TAG, "Deserialization failure.", e);
            return null;
        }
    }

    public static <T> List<T> toObjectList(JsonNode json, Class<T> clazz) {
        ensureMapper();
        List<T> objects = new ArrayList<T>();
        // Elements are bound by index in order, and an element that fails to bind is kept as a
        // null entry, not dropped. A null json throws NullPointerException on size().
        for (int i = 0; i < json.size(); ++i) {
            objects.add(toObject(json.get(i), clazz));
        }
        return objects;
    }

    public static <T> T toObject(String json, Class<T> clazz) {
        ensureMapper();
        try {
            return sMapper.readValue(json, clazz);
        } catch (IOException e) {
            Log.e(Config.LOG_TAG, "Deserialization failure.", e);
            return null;
        }
    }

    /**
     * Returns the top-level field named key. It returns null when the text is null, unparseable,
     * not an object, or lacks the field. For example, {"a":1} with key "a" gives the number node
     * 1.
     */
    public static JsonNode toJsonNode(String jsonStr, String key) {
        if(jsonStr == null)
            return null;
        JsonNode parsed = toObject(jsonStr);
        if(parsed == null)
            return null;
        parsed = parsed.get(key);
        if(parsed == null)
            return null;
        return parsed;
    }

    public static <T> T[] toObjectList(String json, Class<T> clazz) {
        ensureMapper();
        try {
            // Binds a JSON array straight into a T[] by asking the type factory for the array type
            // of clazz.
            return sMapper.readValue(json, sMapper.getTypeFactory()
                    .constructArrayType(clazz));
        } catch (IOException e) {
            Log.e(Config.LOG_TAG, "Deserialization failure.", e);
            return null;
        }
    }

    /**
     * Sets global mapper to a task
     * 
     * @param task
     * @return same task
     */
    public static <T extends JsonTask> T setMapperToTask(T task) {
        ensureMapper();
        // Passes the shared mapper itself, so the task reads responses with the same lenient
        // settings as toObject.
        task.setObjectMapper(sMapper);
        return task;
    }

    /**
     * Creates new JSON post data from Object and adds it to task
     * 
     * NOTE: uses utf-8 format
     * 
     * @param task
     * @param object
     * @return true if posting succeded
     */
    public static boolean addPost(NetworkTask task, Object object) {
        try {
            // A null from toJSON leaves the task without a body and returns false. Errors from
            // building the entity are caught and also give false.
            final String json = toJSON(object);
            if (json != null) {
                final StringEntity entity = new StringEntity(json, "utf-8");
                entity.setContentType("application/json; charset=utf-8");
                task.setHttpEntity(entity);
                return true;
            }
        } catch (Exception e) {
            Log.e(Config.LOG_TAG, "Encoding error.", e);
        }
        return false;
    }

    /**
     * Tries to determine if this device has a large display
     * 
     * @param context
     * @return true if display is "large"
     */
    public static boolean isLargeDisplay(Context context) {
        // Keeps only the size bits of screenLayout: large and xlarge count as large, small and
        // normal do not.
        final int screenSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Fits dialog width on display for better compatibility
     * 
     * Call this after setContentView()
     * 
     * @param d
     */
    public static void setWidth(Dialog d) {
        if (d != null) {
            final Window w = d.getWindow();
            if (w == null) {
                Log.w(Config.LOG_TAG, "Window not created!");
            } else {
                final WindowManager.LayoutParams lp = w.getAttributes();
                final int width = d.getContext().getResources()
                        .getDisplayMetrics().widthPixels;
                // Small or normal screens under 320 px fill the width, and wider ones get 90%, so
                // 480 px gives 432. Large screens over 700 px are capped at 630, so 1200 gives
                // 630, while 700 px or less gives 90%, so 600 gives 540.
                if (!isLargeDisplay(d.getContext())) {
                    if (width < 320) {
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    } else {
                        lp.width = (int) (width * 0.9);
                    }
                } else {
                    if (width > 700) {
                        lp.width = 630;
                    } else {
                        lp.width = (int) (width * 0.9);
                    }
                }
                // The edited attributes only take effect once written back to the window.
                w.setAttributes(lp);
            }
        }
    }

    /**
     * Enable or disable a view and clickability
     * 
     * @param enable
     * @param views
     */
    public static void enable(boolean enable, View... views) {
        // Both flags are set to the same value on every view; a null view throws.
        for (View view : views) {
            view.setEnabled(enable);
            view.setClickable(enable);
        }
    }

    /**
     * Register or unregister for event bus
     * 
     * @param target
     * @param register
     */
    public static void registerEvents(Object target, boolean register) {
        final EventBus bus = EventBus.getDefault();
        if (register) {
            // Checking first makes repeated calls with the same flag leave the bus unchanged
            // instead of registering or unregistering twice.
            if (!bus.isRegistered(target)) {
                bus.register(target);
            }
        } else {
            if (bus.isRegistered(target)) {
                bus.unregister(target);
            }
        }
    }

    /**
     * Register or unregister for sticky event bus
     * 
     * @param target
     * @param register
     */
    public static void registerStickyEvents(Object target, boolean register) {
        final EventBus bus = EventBus.getDefault();
        if (register) {
            if (!bus.isRegistered(target)) {
                // Sticky registration also delivers the latest sticky events at once. A target
                // that is already registered is left alone and receives no replay.
                bus.registerSticky(target);
            }
        } else {
            if (bus.isRegistered(target)) {
                bus.unregister(target);
            }
        }
    }


    /**
     * Load all TAZ typefaces from assets
     * 
     * @param context
     */
    public static void loadTAZTypefaces(Context context) {
        // Get app context and reuse that, to avoid leaking activity context
        context = context.getApplicationContext();

        // Each font is read from the assets and kept in its field; calling again reloads all four.
        sNormalTypeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/Verdana.ttf");
        sBoldTypeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/Verdana Bold.ttf");
        sItalicTypeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/Verdana Italic.ttf");
        sBoldItalicTypeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/Verdana Bold Italic.ttf");
    }
    
    /**
     * Use a typeface loaded by loadTAZTypefaces()
     * 
     * @param style
     * @return
     */
    public static Typeface getTAZTypeface(int style) {
        // Styles other than the four constants fall through to the normal typeface. Every case
        // returns null if loadTAZTypefaces was never called.
        switch(style) {
        default:
        case Typeface.NORMAL:
            return sNormalTypeface;
        case Typeface.BOLD:
            return sBoldTypeface;
        case Typeface.ITALIC:
            return sItalicTypeface;
        case Typeface.BOLD_ITALIC:
            return sBoldItalicTypeface;
        }
    }

	public static byte[] readStream(InputStream is) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Reads in 16 KiB chunks until the stream reports end and returns all bytes. The stream is
		// not closed here, and any read error is rethrown unchecked.
		byte[] buffer = new byte[16384];
		int nRead;
		try {
			while ((nRead = is.read(buffer, 0, buffer.length)) != -1) {
				bo.write(buffer, 0, nRead);
			}
			bo.flush();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return bo.toByteArray();
	}


	/*
	 * Allow comparison of variables that might be null
	 */
	public static boolean equals(Object x, Object y) {
		// True when both are null or the same reference; otherwise x.equals(y) decides. A null x
		// with a non-null y gives false.
		return (x == y) || ((x != null) && x.equals(y));
		}

    /**
     * Copies the input stream to the output stream and closes both.
     * 
     * @param fis
     * @param fos
     */
    public static void copyFile(FileInputStream fis, FileOutputStream fos) {
        try {
            byte[] buffer = new byte[1024];
            int length;

            // Copies in 1 KiB chunks and stops once read reports no more bytes; any exception is
            // rethrown unchecked.
            while ((length = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }

            fis.close();
            fos.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public static <T1, T2> Map<T1, T2> map(T1 key, T2 value) {
        // Returns a mutable HashMap holding exactly the one entry.
        Map<T1, T2> foo = new HashMap<T1, T2>();
        foo.put(key, value);
        return foo;
    }

    public static int parseColor(String cs) {
        // Three characters are read as shorthand digits, so "f0a" becomes "#ff00aa". Four
        // characters are read as one leading character plus three digits, so "#f0a" also gives
        // "#ff00aa". Six characters get a # prefix. Other lengths go to Color.parseColor
        // unchanged, which accepts names and #rrggbb or #aarrggbb and throws on anything else.
        if(cs != null && cs.length() >= 3) {
            if(cs.length() == 3) {
                cs = "#"+cs.charAt(0)+cs.charAt(0)+cs.charAt(1)+cs.charAt(1)+
                        cs.charAt(2)+cs.charAt(2);
            }
            else if(cs.length() == 4) {
                cs = "#"+cs.charAt(1)+cs.charAt(1)+cs.charAt(2)+cs.charAt(2)+
                        cs.charAt(3)+cs.charAt(3);
            }
            else if(cs.length() == 6) {
                cs = "#"+cs;
            }
            return Color.parseColor(cs);
        }
        else {
            // Null or text shorter than three characters yields opaque black.
            return 0xff000000;
        }
    }

    public static void setBackgroundColorForView(View view, String cs) {
        setBackgroundColorForView(view, parseColor(cs));
    }

    public static void setBackgroundColorForView(View view, int color) {
        ColorDrawable cd = new ColorDrawable(color);
        // API 16 and later use setBackground; older releases fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            jelly_bean_setBackgroundForView(view, cd);
        } else {
            view.setBackgroundDrawable(cd);
        }
    }

    /**
     * The newer call sits in its own annotated method, so it is reached only behind the version
     * check above.
     */
    @TargetApi(16)
    private static void jelly_bean_setBackgroundForView(View view, Drawable background) {
        view.setBackground(background);
    }
}
