/*
 * Implements the video contract by passing both calls straight to the VideoBackend, returning its
 * Promise unchanged. The file manager and context are stored when constructed, but neither method
 * here reads them.
 */
package fi.fennovo.goteam.client.videos;

import android.content.Context;

import fi.fennovo.goteam.client.network.VideoBackend;
import fi.fennovo.goteam.client.persistence.IFileManager;
import fi.fennovo.goteam.client.utilities.Promise;

public class VideoManager implements IVideoManager {

    private final VideoBackend videoBackend;
    private final IFileManager fileManager;
    private final Context context;

    public VideoManager(VideoBackend videoBackend, IFileManager fileManager, Context context) {
        this.videoBackend = videoBackend;
        this.fileManager = fileManager;
        this.context = context;
    }

    @Override
    public Promise getUrl() {
        return videoBackend.getUrl();
    }

    @Override
    public void transferVideo(String file, String code) {
        // Returns nothing, so callers get no result or failure signal through this method.
        videoBackend.transferVideo(file, code);
    }
}
