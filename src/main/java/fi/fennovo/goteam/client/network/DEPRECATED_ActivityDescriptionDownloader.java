/*
 * Fetches what an ActivityDescription needs (its theme, its required keys and its description
 * picture) and reports once through the builder's callback. download starts the three fetches one
 * after another without waiting for any of them. Each completion sets its flag and calls
 * downloadSuccess, which fires the callback only when all three flags are set. The first error
 * fires the callback with that error instead. Both paths null the callback after calling it, so
 * results arriving later are ignored.
 */
package fi.fennovo.goteam.client.network;

import fi.fennovo.goteam.client.models.backend.Theme_DEPRECATED;
import fi.fennovo.goteam.client.models.backend.activity.ActivityDescription;
import fi.fennovo.goteam.client.models.backend.keys.Key;
import fi.fennovo.goteam.client.models.runtime.BinData;
import fi.fennovo.goteam.client.network.engines.ActivityNetworkEngine;
import fi.fennovo.goteam.client.utilities.DEPRECATED_ThemeManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DEPRECATED_ActivityDescriptionDownloader {
	public static class Builder {
		private ActivityDescription description;
		private ActivityNetworkEngine backend;
		private KeyBackend keyBackend;
		private NetworkCallback<ActivityDescription> callback;

		public Builder(ActivityDescription activity) {
			description = activity;
		}

		public Builder description(ActivityDescription description) {
			this.description = description;
			return this;
		}

		public Builder backend(ActivityNetworkEngine backend) {
			this.backend = backend;
			return this;
		}

		public Builder keyBackend(KeyBackend keyBackend) {
			this.keyBackend = keyBackend;
			return this;
		}

		public Builder callback(NetworkCallback<ActivityDescription> callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * Throws RuntimeException if the description, the backend or the keyBackend is missing.
		 * The callback is optional; without it the fetches still run, but nothing is reported.
		 */
		public DEPRECATED_ActivityDescriptionDownloader build() {
			if (description == null || backend == null || keyBackend == null) {
				throw new RuntimeException("missing required fields");
			}
			return new DEPRECATED_ActivityDescriptionDownloader(this);
		}
	}

	private boolean themeDownloaded = false;
	private boolean keysDownloaded = false;
	private boolean imagesDownloaded = false;

	/**
	 * The builder also holds the callback, and the downloader clears it there once it has
	 * reported.
	 */
	private final Builder builder;

	private DEPRECATED_ActivityDescriptionDownloader(Builder builder) {
		this.builder = builder;
	}

	public static Builder builderFor(ActivityDescription description) {
		return new Builder(description);
	}

	public void download() {
		downloadTheme();
		downloadKeys();
		downloadImages();
	}

	private void downloadTheme() {
		final ActivityDescription desc = builder.description;
		DEPRECATED_ThemeManager.downloadTheme(desc, builder.backend,
				new NetworkCallback<Theme_DEPRECATED>() {
					@Override
					public void call(Theme_DEPRECATED theme) {
						if (hasError()) {
							downloadError(getError());
						} else {
							themeDownloaded = true;
							downloadSuccess();
						}
					}
				});
	}

	private void downloadKeys() {
		final ActivityDescription desc = builder.description;
		// With no required key ids, no request is made and the key step counts as done at once.
		if (desc.getRequiredKeyIds().isEmpty()) {
			keysDownloaded = true;
			downloadSuccess();
		} else {
			builder.keyBackend.getKeysWithIdentifiers(
					desc.getRequiredKeyIds(), new NetworkCallback<List<Key>>() {
				@Override
				public void call(List<Key> keys) {
					if (hasError()) {
						downloadError(getError());
					} else {
						// Keys are indexed by id, so if two keys share an id the later one wins.
						// The resulting map replaces the description's required keys.
						Map<Long, Key> keyMap = new HashMap<>();
						for (Key key : keys) {
							keyMap.put(key.getId(), key);
						}

						desc.setRequiredKeys(keyMap);

						keysDownloaded = true;
						downloadSuccess();
					}
				}
			});
		}
	}

	private void downloadImages() {
		final ActivityDescription desc = builder.description;
		// A null picture id means there is nothing to fetch, so the image step completes at once.
		if (desc.getDescriptionPictureId() == null) {
			imagesDownloaded = true;
			downloadSuccess();
		} else {
			builder.backend.getDataWithId(desc.getDescriptionPictureId(),
					new NetworkCallback<BinData>() {
						@Override
						public void call(BinData imageData) {
							if (hasError()) {
								downloadError(getError());
							} else {
								imagesDownloaded = true;
								downloadSuccess();
							}
						}
					}, null);
		}
	}

	/**
	 * Example: if the keys and the image have finished but the theme is still pending, this
	 * returns without acting until the theme callback sets the last flag.
	 */
	private void downloadSuccess() {
		if (builder.callback != null &&
				themeDownloaded && keysDownloaded && imagesDownloaded) {
			builder.callback.setError(null);
			builder.callback.call(builder.description);
			builder.callback = null;
		}
	}

	/**
	 * The description is passed along with the error, and nulling the callback stops any later
	 * success or error from reporting again.
	 */
	private void downloadError(NetworkError error) {
		if (builder.callback != null) {
			builder.callback.setError(error);
			builder.callback.call(builder.description);
			builder.callback = null;
		}
	}
}
