/*
 * Prepares a ServiceProvider_DEPRECATED by downloading its theme and description picture, then
 * reports once through the builder's callback. download starts both fetches, and each completion
 * sets a flag and calls downloadSuccess, which fires only when both flags are set. ignoreTheme and
 * ignoreImages mark their step done without a request. The first error reports the provider
 * together with that error. Either outcome nulls the callback, so later results are dropped.
 */
package fi.fennovo.goteam.client.network;

import fi.fennovo.goteam.client.models.backend.Theme_DEPRECATED;
import fi.fennovo.goteam.client.models.backend.master.ServiceProvider_DEPRECATED;
import fi.fennovo.goteam.client.models.runtime.BinData;
import fi.fennovo.goteam.client.network.engines.DEPRECATED_MasterNetworkEngine;
import fi.fennovo.goteam.client.utilities.DEPRECATED_ThemeManager;

public class DEPRECATED_ServiceProviderDownloader {
	public static class Builder {
		private ServiceProvider_DEPRECATED provider;
		private DEPRECATED_MasterNetworkEngine backend;
		private NetworkCallback<ServiceProvider_DEPRECATED> callback;
		private boolean ignoreImages;
		private boolean ignoreTheme;

		public Builder(ServiceProvider_DEPRECATED provider) {
			this.provider = provider;
		}

		public Builder provider(ServiceProvider_DEPRECATED provider) {
			this.provider = provider;
			return this;
		}

		public Builder backend(DEPRECATED_MasterNetworkEngine backend) {
			this.backend = backend;
			return this;
		}

		public Builder callback(NetworkCallback<ServiceProvider_DEPRECATED> callback) {
			this.callback = callback;
			return this;
		}

		public Builder ignoreImages(boolean ignore) {
			this.ignoreImages = ignore;
			return this;
		}

		public Builder ignoreTheme(boolean ignore) {
			this.ignoreTheme = ignore;
			return this;
		}

		/**
		 * The provider and the backend are required. Without a callback the download still runs
		 * but reports nothing.
		 */
		public DEPRECATED_ServiceProviderDownloader build() {
			if (provider == null || backend == null) {
				throw new RuntimeException("missing required fields");
			}
			return new DEPRECATED_ServiceProviderDownloader(this);
		}
	}

	private boolean themeDownloaded = false;
	private boolean imagesDownloaded = false;

	private final Builder builder;

	private DEPRECATED_ServiceProviderDownloader(Builder builder) {
		this.builder = builder;
	}

	public static Builder builderFor(ServiceProvider_DEPRECATED provider) {
		return new Builder(provider);
	}

	public void download() {
		downloadTheme();
		downloadImages();
	}

	private void downloadTheme() {
		if (builder.ignoreTheme) {
			themeDownloaded = true;
			downloadSuccess();
		} else {
			DEPRECATED_ThemeManager.downloadTheme(builder.provider, builder.backend,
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
	}

	private void downloadImages() {
		// A null picture id is handled like ignoreImages, and the step completes immediately.
		if (builder.ignoreImages || builder.provider.getDescriptionPictureId() == null) {
			imagesDownloaded = true;
			downloadSuccess();
		} else {
			builder.backend.getDataWithId(builder.provider.getDescriptionPictureId(),
					new NetworkCallback<BinData>() {
						@Override
						public void call(BinData imageData) {
							if (hasError()) {
								downloadError(getError());
							} else {
								// The bytes are stored on the provider before the step is marked
								// done, so the success callback receives the provider with its
								// picture data set.
								builder.provider.setDescriptionPictureData(imageData.getData());
								imagesDownloaded = true;
								downloadSuccess();
							}
						}
					}, null);
		}
	}

	private void downloadSuccess() {
		// Example: with ignoreTheme set, themeDownloaded becomes true inside download, and the
		// callback then fires when the picture callback sets imagesDownloaded.
		if (builder.callback != null && themeDownloaded && imagesDownloaded) {
			builder.callback.setError(null);
			builder.callback.call(builder.provider);
			builder.callback = null;
		}
	}

	private void downloadError(NetworkError error) {
		if (builder.callback != null) {
			builder.callback.setError(error);
			builder.callback.call(builder.provider);
			builder.callback = null;
		}
	}
}
