/*
 * Fetches a theme by id and returns a Promise for the result.
 */
package fi.fennovo.goteam.client.network;

import fi.fennovo.goteam.client.utilities.Promise;

public interface ThemeBackend {
	public Promise getTheme(long themeId);
}
