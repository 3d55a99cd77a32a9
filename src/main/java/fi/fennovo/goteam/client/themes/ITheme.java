/*
 * Read-only set of resolved theme values: background, header and logo image URLs, menu and bar
 * item lists, and the main and list item colors as strings.
 */
package fi.fennovo.goteam.client.themes;

import fi.fennovo.goteam.client.models.backend.theme.ThemeBarItem;
import fi.fennovo.goteam.client.models.backend.theme.ThemeMenuItem;

import java.util.List;

public interface ITheme {
    String getBackgroundImageUrl();
    String getHeaderBackgroundImageUrl();
    String getHeaderLogoUrl();
    List<ThemeMenuItem> getMenuItems();
    List<ThemeBarItem> getBarItems();
    String getMainColor();
    String getListItemBackgroundColor();
    String getListItemTextColor();
}
