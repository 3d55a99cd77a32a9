/*
 * Holds a theme's main and supporting colours and references to its background and header images.
 * initialize() builds a shared default theme from the app's colour resources and keeps the context
 * that the drawable getters later use for fallback images. The colour getters fall back to that
 * default when a value is unset. The image drawables are decoded lazily from a file path and
 * cached. Changing a path clears its cache. mergeThemes picks the theme for a service provider and
 * an activity.
 */
package fi.fennovo.goteam.client.models.backend;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.activity.ActivityDescription;
import fi.fennovo.goteam.client.models.backend.activity.DataChunk;
import fi.fennovo.goteam.client.models.backend.master.ServiceProvider_DEPRECATED;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Theme_DEPRECATED {
    private Integer mainColor;
    private List<Integer> supportingColors = new ArrayList<Integer>();
    private DataChunk backgroundImage = null;
    private DataChunk headerImage = null;

    private String backgroundImageFileUrl;
    private Drawable backgroundImageCache;
    private String headerImageFileUrl;
    private Drawable headerImageCache;

    /**
     * Both statics are assigned only in initialize(). Until it runs, defaultTheme() returns null
     * and the drawable fallbacks have no context, so initialize() must come first.
     */
    private static Context sContext;
    private static Theme_DEPRECATED sDefaultTheme = null;

    public Theme_DEPRECATED() {
    }

    /**
     * Supporting colours are appended in argument order and sit after the main colour in
     * getColor's cycle.
     */
    public Theme_DEPRECATED(int mainColor, DataChunk backgroundImage, DataChunk headerImage,
                            Integer... supportingColors) {
        this.mainColor = mainColor;
        this.backgroundImage = backgroundImage;
        this.headerImage = headerImage;
        Collections.addAll(this.supportingColors, supportingColors);
    }

    /**
     * The supporting-colour list is copied, so editing the copy's list leaves src unchanged. The
     * image chunks and cached drawables are shared by reference.
     */
    public Theme_DEPRECATED(Theme_DEPRECATED src) {
        mainColor = src.mainColor;
        backgroundImage = src.backgroundImage;
        headerImage = src.headerImage;
        supportingColors = new ArrayList<Integer>(src.supportingColors);

        backgroundImageFileUrl = src.backgroundImageFileUrl;
        backgroundImageCache = src.backgroundImageCache;
        headerImageFileUrl = src.headerImageFileUrl;
        headerImageCache = src.headerImageCache;
    }

    public static Theme_DEPRECATED mergeThemes(ServiceProvider_DEPRECATED serviceProvider, ActivityDescription activity) {

        // The activity theme is set to null here, so the result is either the provider's own theme
        // instance (not a copy) or the default theme when there is no provider or no provider
        // theme.
        Theme_DEPRECATED sra = serviceProvider != null ? serviceProvider.getTheme() : null;
        Theme_DEPRECATED act = null; // activities carry no theme of their own

        Theme_DEPRECATED theme = null;
        if (sra == null && act == null) {
            theme = defaultTheme();
        } else if (sra != null) {
            if (act == null) {
                theme = sra;
            } else {
                // Overlay rule: start from a copy of the provider theme and take each activity
                // image, with its path and cache, only when that image chunk has a non-null id.
                theme = new Theme_DEPRECATED(sra);
                if (act.getBackgroundImage() != null && act.getBackgroundImage().getId() != null) {
                    theme.setBackgroundImage(act.getBackgroundImage());
                    theme.setBackgroundImageFileUrl(act.getBackgroundImageFileUrl());
                    theme.backgroundImageCache = act.backgroundImageCache;
                }
                if (act.getHeaderImage() != null && act.getHeaderImage().getId() != null) {
                    theme.setHeaderImage(act.getHeaderImage());
                    theme.setHeaderImageFileUrl(act.getHeaderImageFileUrl());
                    theme.headerImageCache = act.headerImageCache;
                }
            }
        }
        return theme;
    }

    public static Theme_DEPRECATED defaultTheme() {
        return sDefaultTheme;
    }

    @JsonProperty public Integer getMainColor() {
        // Falls back to the default theme's main colour when unset. The default's own colour is
        // always set by initialize(), so this does not recurse further.
        return mainColor != null ? mainColor : defaultTheme().getMainColor();
    }

    @JsonProperty private void setMainColor(Integer mainColor) {
        this.mainColor = mainColor;
    }

    @JsonProperty private List<Integer> getSupportingColors() {
        return supportingColors != null ? supportingColors : defaultTheme().getSupportingColors();
    }

    @JsonProperty private void setSupportingColors(List<Integer> supportingColors) {
        this.supportingColors = supportingColors;
    }


    @JsonProperty public DataChunk getBackgroundImage() {
        return backgroundImage;
    }

    @JsonProperty private void setBackgroundImage(DataChunk backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    @JsonProperty public DataChunk getHeaderImage() {
        return headerImage;
    }

    @JsonProperty private void setHeaderImage(DataChunk headerImage) {
        this.headerImage = headerImage;
    }

    @JsonProperty private String getBackgroundImageFileUrl() {
        return backgroundImageFileUrl;
    }

    @JsonProperty public void setBackgroundImageFileUrl(String backgroundImageFileUrl) {
        // The cache is cleared only when the new path is null or different. Setting the same path
        // again keeps the already decoded drawable.
        if (backgroundImageFileUrl == null || !backgroundImageFileUrl.equals(this.backgroundImageFileUrl)) {
            backgroundImageCache = null;
            this.backgroundImageFileUrl = backgroundImageFileUrl;
        }
    }

    @JsonProperty private String getHeaderImageFileUrl() {
        return headerImageFileUrl;
    }

    @JsonProperty public void setHeaderImageFileUrl(String headerImageFileUrl) {
        if (headerImageFileUrl == null || !headerImageFileUrl.equals(this.headerImageFileUrl)) {
            headerImageCache = null;
            this.headerImageFileUrl = headerImageFileUrl;
        }
    }

    /**
     * First tries to decode the file at the stored path. If there is no path or decoding yields
     * null, it uses the bundled background2 resource. Whichever is found is cached until the path
     * changes.
     */
    @JsonIgnore public Drawable getBackgroundImageDrawable() {
        if (backgroundImageCache == null) {
            if (backgroundImageFileUrl != null)
                backgroundImageCache = BitmapDrawable.createFromPath(backgroundImageFileUrl);
            if (backgroundImageCache == null)
                backgroundImageCache = sContext.getResources().getDrawable(R.drawable.background2);
        }
        return backgroundImageCache;
    }

    /**
     * Same lazy pattern as the background, falling back to the bundled actiontrack_text resource.
     */
    @JsonIgnore public Drawable getHeaderImageDrawable() {
        if (headerImageCache == null) {
            if (headerImageFileUrl != null)
                headerImageCache = BitmapDrawable.createFromPath(headerImageFileUrl);
            if (headerImageCache == null)
                headerImageCache = sContext.getResources().getDrawable(R.drawable.actiontrack_text);
        }
        return headerImageCache;
    }

    @JsonIgnore public int getColor(int index) {
        // Cycles through main plus supporting colours. With 4 supporting colours the modulus is 5:
        // index 0 gives main, 3 gives supporting[2], and 6 gives supporting[0]. A negative index
        // yields a remainder of zero or below, so -3 gives main.
        int i = index % (supportingColors.size() + 1);
        return i <= 0 ? getMainColor() : supportingColors.get(i - 1);
    }

    public static void initialize(Context context) {
        sContext = context;
        Resources res = context.getResources();
        // The default theme has no images and four supporting colours. Its drawable getters
        // therefore always use the bundled resources.
        sDefaultTheme = new Theme_DEPRECATED(
                res.getColor(R.color.main_color), null, null,
                res.getColor(R.color.supporting_color1),
                res.getColor(R.color.supporting_color2),
                res.getColor(R.color.supporting_color3),
                res.getColor(R.color.supporting_color4)
        );
    }
}
