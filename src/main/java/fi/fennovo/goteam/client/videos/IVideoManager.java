/*
 * Contract for fetching a video URL asynchronously and transferring a video file tagged with a
 * code.
 */
package fi.fennovo.goteam.client.videos;

import fi.fennovo.goteam.client.utilities.Promise;

public interface IVideoManager {
    Promise getUrl();
    void transferVideo(String file, String code);
}
