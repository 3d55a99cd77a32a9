/*
 * Fetches a single theme by id and returns a Promise that settles from the main-thread callback.
 * The engine extends NetworkEngine directly, so these requests get no Basic auth from
 * LoginNetworkEngine.
 */
package fi.fennovo.goteam.client.network.engines;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.models.backend.theme.Theme;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.ThemeBackend;
import fi.fennovo.goteam.client.network.operations.NetworkOperation;
import fi.fennovo.goteam.client.utilities.Promise;
import fi.fennovo.goteam.client.utilities.UrlUtils;
import fi.brivevo.androidutilslib.context.WorkContext;
import fi.brivevo.androidutilslib.task.NetworkTask;

import java.util.Arrays;
import java.util.List;

public class ThemeNetworkEngine extends NetworkEngine implements ThemeBackend {

	private final String url;

	public ThemeNetworkEngine(WorkContext workContext, String url) {
		super(workContext);
		this.url = UrlUtils.normalizeUrl(url);
	}

	@Override
	public Promise getTheme(long themeIdentifier) {
		final Promise.Deferred deferred = Promise.defer();
		NetworkOperation op = new NetworkOperation();
		op.url = this.url + "api/v1/themes/multifetch";
		op.method = NetworkTask.HttpMethod.POST;
		op.responseDataClass = Theme.class;
		op.responseDataProperty = "themes";
		// Wraps the single id in a list, so the body is {"ids": [id]}.
		op.requestData = Helpers.map("ids", Arrays.asList(themeIdentifier));
		op.tryCount = 4;
		op.callback = new NetworkCallback<List<Theme>>() {
			@Override
			public void call(List<Theme> result) {
				// A network or decoding failure rejects the promise with its NetworkError.
				if (hasError()) {
					deferred.reject(getError());
				} else if (result.isEmpty() || result.get(0) == null) {
					// Not found: ThemeManager falls back to the default theme.
					deferred.resolve(null);
				} else {
					// Only the first entry of the "themes" array is used.
					deferred.resolve(result.get(0));
				}
			}
		};
		enqueueNetworkOperation(op);
		// Returned at once, before the request runs.
		return deferred.promise;
	}

}
