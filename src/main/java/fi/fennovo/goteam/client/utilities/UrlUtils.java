/*
 * Trims a URL and appends a trailing slash when it lacks one.
 */
package fi.fennovo.goteam.client.utilities;

public class UrlUtils {

	/*
	 * Ensure url ends with /
	 */
	public static String normalizeUrl(String url){
		url = url.trim();
		if(!url.endsWith("/")){
			url += "/";
		}
		return url;
	}

}
