package fi.fennovo.goteam.client.network;

import fi.fennovo.goteam.client.persistence.FileHandle;
import fi.fennovo.goteam.client.utilities.Promise;

/**
 * Promise-based file server access. Both methods reject with a NetworkError instead of throwing.
 * getObject takes a raw Class, so its result is untyped.
 */
public interface CloudBackend {
	/**
	 * Get a raw file from the file server. The downloaded file is saved to outputFile.
	 *
	 * @param path The full path to the resource.
	 * @param outputFile File handle to write the file to.
	 * @return Promise which is resolved with the FileHandle wrapping the downloaded file, or rejected if
	 * a NetworkError was got.
	 */
	public Promise getFile(FileHandle outputFile, String path);

	/**
	 * Get and parse an object from the server.
	 *
	 * @param modelClass Class of content to parse
	 * @param path The full path to the resource.
	 * @return Promise which is resolved with an instance of modelClass, or rejected if a NetworkError
	 * was got.
	 */
	public Promise getObject(Class modelClass, String path);
}
