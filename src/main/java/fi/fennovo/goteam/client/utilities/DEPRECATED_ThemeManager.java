/*
 * Provides theme download and delete entry points. Only the service-provider download produces a
 * result: it calls the callback synchronously with the default theme.
 */
package fi.fennovo.goteam.client.utilities;

import fi.fennovo.goteam.client.models.backend.Theme_DEPRECATED;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.backend.activity.ActivityDescription;
import fi.fennovo.goteam.client.models.backend.master.ServiceProvider_DEPRECATED;
import fi.fennovo.goteam.client.network.DEPRECATED_ThemeDownloader;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.engines.ActivityNetworkEngine;
import fi.fennovo.goteam.client.network.engines.DEPRECATED_MasterNetworkEngine;

// Class for maintaining and downloading themes
public class DEPRECATED_ThemeManager {

	/**
	 * Passes the provider's theme and its id as a Long to the private overload.
	 */
	public static void downloadTheme(ServiceProvider_DEPRECATED serviceProvider, DEPRECATED_MasterNetworkEngine downloader, 
			NetworkCallback<Theme_DEPRECATED> callback) {
		downloadTheme( serviceProvider.getTheme(), Long.valueOf( serviceProvider.getId() ), downloader, callback );
	}

	public static void downloadTheme(ActivityDescription activityDescription, ActivityNetworkEngine activityNetworkEngine,
			NetworkCallback<Theme_DEPRECATED> callback) {
		// TODO themes not supported atm
	}
	
	public static void deleteTheme(Activity activity) {
		// TODO themes not supported atm
	}
	
	public static void deleteTheme( ActivityDescription acitivityDescription ) {
		// TODO themes not supported atm
	}
	
	public static void deleteTheme( ServiceProvider_DEPRECATED serviceProvider ) {
		// TODO themes not supported atm
	}
	
	/**
	 * Calls back on the caller's thread before returning; theme, serviceId and downloader are not
	 * read.
	 */
	private static void downloadTheme( Theme_DEPRECATED theme, Long serviceId , DEPRECATED_ThemeDownloader downloader,
			NetworkCallback<Theme_DEPRECATED> callback) {
		
		callback.call( Theme_DEPRECATED.defaultTheme() );
	}
}
