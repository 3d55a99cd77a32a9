package fi.fennovo.goteam.client.network;

import fi.fennovo.goteam.client.models.backend.master.ActivityServer;
import fi.fennovo.goteam.client.utilities.Promise;

/**
 * This is an interface for downloading and caching images on the image server.
 */
public interface INetworkImageCache {
	/**
	 * Returns a promise for downloaded image data. This version returns data for any raw file (images
	 * as well) downloaded from the server.
	 *
	 * @param imageId Id of image to download.
	 * @param server The server to download the image from.
	 * @return Promise to raw data of the requested file as byte[].
	 */
	public Promise getDataForActivityServer(Long imageId, ActivityServer server);

	/**
	 * Returns a promise for downloaded image data. Images are cached, so repeated requests for the
	 * same image on the same server won't trigger another network load.
	 *
	 * @param imageId Id of image to download.
	 * @param server The server to download the image from.
	 * @return Promise to the decoded image.
	 */
	public Promise getImageForActivityServer(Long imageId, ActivityServer server);

	/**
	 * Checks if there is a cached version of the image available and returns the raw contents as
	 * byte[]. Does not do network lookup or downloads images.
	 *
	 * @param imageId Id of image to download.
	 * @param server The server to download the image from.
	 * @return Raw contents as byte[] or null if image isn't cached.
	 */
	public byte[] getCachedDataForActivityServer(Long imageId, ActivityServer server);
}
