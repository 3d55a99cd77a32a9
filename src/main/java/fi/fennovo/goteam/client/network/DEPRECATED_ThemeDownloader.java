/*
 * Downloads one theme image into the given file and reports the FileHandle through a callback.
 */
package fi.fennovo.goteam.client.network;

import fi.fennovo.goteam.client.persistence.FileHandle;

public interface DEPRECATED_ThemeDownloader {
	void getThemeImage(Long imageId, FileHandle outputFile, final NetworkCallback<FileHandle> callback);
}
