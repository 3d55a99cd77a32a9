package fi.fennovo.goteam.client.network;

import fi.fennovo.goteam.client.utilities.Promise;

/**
 * Backend for transferring recorded videos to a remote server.
 */
public interface VideoBackend {
	/**
	 * Transfers a locally stored video to remote server.
	 *
	 * @param remotePath Path for video on remote server.
	 * @param localPath Path for video on local file system (on mobile device).
	 */
	void transferVideo(String remotePath, String localPath);

	/**
	 * Gets url used to send video.
	 *
	 * @return Promise to URL.
	 */
	Promise getUrl();
}
