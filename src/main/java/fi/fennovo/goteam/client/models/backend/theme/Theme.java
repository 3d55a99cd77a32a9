/*
 * Holds the display settings of one theme: image URLs for the background, header background and
 * header logo, the main and list item colors, ordered menu and bar item lists, and an optional
 * default server group id. Getters marked as overrides serve the ITheme interface, and the setters
 * store whatever they are given, null included. The menu and bar item getters swap a null list for
 * a new empty one. Because imageUrls and menuItemByType read the menu items through getMenuItems,
 * they can iterate without a null check.
 */
package fi.fennovo.goteam.client.models.backend.theme;

import fi.fennovo.goteam.client.themes.ITheme;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Theme model
 */
public class Theme implements ITheme {

    private long id;
    private String name;

    private String backgroundImageUrl;

    /**
     * Starts as an empty list, but setMenuItems can replace it with null, so code reads it through
     * getMenuItems.
     */
    private List<ThemeMenuItem> menuItems = new ArrayList<ThemeMenuItem>();

    private List<ThemeBarItem> barItems = new ArrayList<ThemeBarItem>();

    private String mainColor;

    private String headerBackgroundImageUrl;
    private String headerLogoUrl;
    private String listItemBackgroundColor;
    private String listItemTextColor;

    /**
     * Boxed so that a theme can have no default server group (null), which a primitive long could
     * not express.
     */
    private Long defaultServerGroupId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    @Override
    public String getHeaderBackgroundImageUrl() {
        return headerBackgroundImageUrl;
    }

    public void setHeaderBackgroundImageUrl(String headerBackgroundImageUrl) {
        this.headerBackgroundImageUrl = headerBackgroundImageUrl;
    }

    @Override
    public String getHeaderLogoUrl() {
        return headerLogoUrl;
    }

    public void setHeaderLogoUrl(String headerLogoUrl) {
        this.headerLogoUrl = headerLogoUrl;
    }

    @Override
    public List<ThemeMenuItem> getMenuItems() {
        // Lazily restores an empty list after a null was set, so callers can iterate the result
        // without checking for null.
        if (menuItems == null) {
            menuItems = new ArrayList<ThemeMenuItem>();
        }

        return menuItems;
    }

    /**
     * Keeps the caller's list reference as is, so later changes the caller makes to that list show
     * up in this theme.
     */
    public void setMenuItems(List<ThemeMenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    @Override
    public List<ThemeBarItem> getBarItems() {
        if (barItems == null) {
            barItems = new ArrayList<ThemeBarItem>();
        }

        return barItems;
    }

    public void setBarItems(List<ThemeBarItem> barItems) {
        this.barItems = barItems;
    }

    @Override
    public String getMainColor() {
        return mainColor;
    }

    public void setMainColor(String mainColor) {
        this.mainColor = mainColor;
    }

    @Override
    public String getListItemBackgroundColor() {
        return listItemBackgroundColor;
    }

    public void setListItemBackgroundColor(String listItemBackgroundColor) {
        this.listItemBackgroundColor = listItemBackgroundColor;
    }

    @Override
    public String getListItemTextColor() {
        return listItemTextColor;
    }

    public void setListItemTextColor(String listItemTextColor) {
        this.listItemTextColor = listItemTextColor;
    }

    public Long getDefaultServerGroupId() {
        return defaultServerGroupId;
    }

    public void setDefaultServerGroupId(Long defaultServerGroupId) {
        this.defaultServerGroupId = defaultServerGroupId;
    }

    /**
     * Gathers every image URL that is non-null and non-empty into a HashSet. If the background and
     * the logo share one URL, the set holds it once, and insertion order is not kept.
     */
    public Set<String> imageUrls() {
        Set<String> urls = new HashSet<String>();
        if (backgroundImageUrl != null && backgroundImageUrl.length() != 0) {
            urls.add(backgroundImageUrl);
        }
        if (headerBackgroundImageUrl != null && headerBackgroundImageUrl.length() != 0) {
            urls.add(headerBackgroundImageUrl);
        }
        if (headerLogoUrl != null && headerLogoUrl.length() != 0) {
            urls.add(headerLogoUrl);
        }

        for (ThemeMenuItem tmi : getMenuItems()) {
            if (tmi.getImageUrl() != null && tmi.getImageUrl().length() != 0) {
                urls.add(tmi.getImageUrl());
            }
        }

        return urls;
    }

    /**
     * Scans in list order, compares types by identity and returns the first match, or null when no
     * item has that type.
     */
    public ThemeMenuItem menuItemByType(ThemeMenuItem.Type type) {
        for (ThemeMenuItem tmi : getMenuItems()) {
            if (tmi.getType() == type) {
                return tmi;
            }
        }

        return null;
    }
}
