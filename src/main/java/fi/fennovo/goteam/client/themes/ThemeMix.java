/*
 * Combines up to four themes into one ITheme, resolving each value through layers with the
 * built-in default as the last fallback. Background image and main color take the first non-null
 * value from activity, server group, mobile app, then default. Header images and list item colors
 * skip the activity layer. Menu and bar item lists come whole from the mobile app theme when
 * non-empty, else from the default. The factory methods look themes up only through
 * getCachedTheme, so nothing is fetched and a theme not yet saved counts as absent.
 */
package fi.fennovo.goteam.client.themes;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.initialization.IMasterManager;
import fi.fennovo.goteam.client.models.backend.master.ServerGroup;
import fi.fennovo.goteam.client.models.backend.theme.Theme;
import fi.fennovo.goteam.client.models.backend.theme.ThemeBarItem;
import fi.fennovo.goteam.client.models.backend.theme.ThemeMenuItem;
import fi.fennovo.goteam.client.models.runtime.ActivityDescriptor;

import java.util.List;

public class ThemeMix implements ITheme {
    /**
     * Layers the app theme, the activity's group theme and the activity's own theme over the
     * default; ids with no saved theme give null layers.
     */
    public static ThemeMix themeForActivity(
            ActivityDescriptor activityDescriptor,
            IThemeManager themeManager,
            IMasterManager masterManager) {
        return new ThemeMix(
                themeManager.defaultTheme(),
                themeManager.getCachedTheme(masterManager.getCachedMasterInfo().getMobileApp().getThemeId()),
                themeManager.getCachedTheme(activityDescriptor.getGroup().getThemeId()),
                themeManager.getCachedTheme(activityDescriptor.getActivity().getThemeId()));
    }

    /**
     * Like themeForActivity but without an activity layer; a null serverGroup passes a null id,
     * which getCachedTheme turns into a null layer.
     */
    public static ThemeMix themeForServerGroup(
            ServerGroup serverGroup,
            IThemeManager themeManager,
            IMasterManager masterManager) {
        return new ThemeMix(
                themeManager.defaultTheme(),
                themeManager.getCachedTheme(masterManager.getCachedMasterInfo().getMobileApp().getThemeId()),
                themeManager.getCachedTheme(serverGroup != null ? serverGroup.getThemeId() : null),
                null);
    }

    /**
     * The only layer the getters never check for null; both factory methods pass defaultTheme()
     * for it.
     */
    private final Theme defaultTheme;
    private final Theme mobileAppTheme;
    private final Theme serverGroupTheme;
    private final Theme activityTheme;

    /**
     * Fields are assigned before the loop because getMenuItems and the color getters read them.
     * The loop fills gaps in the chosen menu items. Missing images of the two built-in item types
     * come from the defaultTheme parameter's item of the same type, since the parameter shadows
     * the field. Missing colors come from this mix's list item colors; e.g. an app item with no
     * text color, under a server group list text color "#333333", gets "#333333".
     */
    private ThemeMix(
            Theme defaultTheme,
            Theme mobileAppTheme,
            Theme serverGroupTheme,
            Theme activityTheme) {
        this.defaultTheme = Helpers.clone(defaultTheme);
        this.mobileAppTheme = Helpers.clone(mobileAppTheme);
        this.serverGroupTheme = Helpers.clone(serverGroupTheme);
        this.activityTheme = Helpers.clone(activityTheme);

        List<ThemeMenuItem> menuItems = getMenuItems();
        for (ThemeMenuItem menuItem : menuItems) {
            if (menuItem.getImageUrl() == null &&
                (menuItem.getType() == ThemeMenuItem.Type.SearchActivity ||
                 menuItem.getType() == ThemeMenuItem.Type.ScanQrCode)) {
                String url = defaultTheme.menuItemByType(menuItem.getType()).getImageUrl();
                menuItem.setImageUrl(url);
            }
            if (menuItem.getBackgroundColor() == null) {
                menuItem.setBackgroundColor(getListItemBackgroundColor());
            }
            if (menuItem.getTextColor() == null) {
                menuItem.setTextColor(getListItemTextColor());
            }
        }
    }

    /**
     * E.g. with a null activity theme and a server group background "bg.png", returns "bg.png"
     * even if the app theme also sets one.
     */
    public String getBackgroundImageUrl() {
        return
            activityTheme != null && activityTheme.getBackgroundImageUrl() != null ? activityTheme.getBackgroundImageUrl()
                : serverGroupTheme != null && serverGroupTheme.getBackgroundImageUrl() != null ? serverGroupTheme.getBackgroundImageUrl()
                : mobileAppTheme != null && mobileAppTheme.getBackgroundImageUrl() != null ? mobileAppTheme.getBackgroundImageUrl()
                : defaultTheme.getBackgroundImageUrl();
    }

    /**
     * No activity layer here: header images follow the server group, then the app, then the
     * default.
     */
    public String getHeaderBackgroundImageUrl() {
        return
            serverGroupTheme != null && serverGroupTheme.getHeaderBackgroundImageUrl() != null ? serverGroupTheme.getHeaderBackgroundImageUrl()
                : mobileAppTheme != null && mobileAppTheme.getHeaderBackgroundImageUrl() != null ? mobileAppTheme.getHeaderBackgroundImageUrl()
                : defaultTheme.getHeaderBackgroundImageUrl();
    }

    public String getHeaderLogoUrl() {
        return
            serverGroupTheme != null && serverGroupTheme.getHeaderLogoUrl() != null ? serverGroupTheme.getHeaderLogoUrl()
                : mobileAppTheme != null && mobileAppTheme.getHeaderLogoUrl() != null ? mobileAppTheme.getHeaderLogoUrl()
                : defaultTheme.getHeaderLogoUrl();
    }

    /**
     * An empty list in the app theme counts as unset, so the default items are used rather than
     * showing none.
     */
    public List<ThemeMenuItem> getMenuItems() {
        return mobileAppTheme != null && mobileAppTheme.getMenuItems() != null && !mobileAppTheme.getMenuItems().isEmpty() ? mobileAppTheme.getMenuItems()
            : defaultTheme.getMenuItems();
    }

    public List<ThemeBarItem> getBarItems() {
        return mobileAppTheme != null && mobileAppTheme.getBarItems() != null && !mobileAppTheme.getBarItems().isEmpty() ? mobileAppTheme.getBarItems()
            : defaultTheme.getBarItems();
    }

    /**
     * Same four-layer order as the background image, so an activity can override the color of its
     * group.
     */
    public String getMainColor() {
        return
            activityTheme != null && activityTheme.getMainColor() != null ? activityTheme.getMainColor()
                : serverGroupTheme != null && serverGroupTheme.getMainColor() != null ? serverGroupTheme.getMainColor()
                : mobileAppTheme != null && mobileAppTheme.getMainColor() != null ? mobileAppTheme.getMainColor()
                : defaultTheme.getMainColor();
    }

    /**
     * The list colors also fill missing menu item colors in the constructor.
     */
    public String getListItemBackgroundColor() {
        return
            serverGroupTheme != null && serverGroupTheme.getListItemBackgroundColor() != null ? serverGroupTheme.getListItemBackgroundColor()
                : mobileAppTheme != null && mobileAppTheme.getListItemBackgroundColor() != null ? mobileAppTheme.getListItemBackgroundColor()
                : defaultTheme.getListItemBackgroundColor();
    }

    public String getListItemTextColor() {
        return
            serverGroupTheme != null && serverGroupTheme.getListItemTextColor() != null ? serverGroupTheme.getListItemTextColor()
                : mobileAppTheme != null && mobileAppTheme.getListItemTextColor() != null ? mobileAppTheme.getListItemTextColor()
                : defaultTheme.getListItemTextColor();
    }
}
