/*
 * Read-only view of the app's shared services: location, file, master, image cache, theme, key,
 * video and chat managers and their backends.
 */
package fi.fennovo.goteam.client.initialization;

import fi.fennovo.goteam.client.keys.IKeyManager;
import fi.fennovo.goteam.client.location.ILocationManager;
import fi.fennovo.goteam.client.network.ChatBackend;
import fi.fennovo.goteam.client.network.CloudBackend;
import fi.fennovo.goteam.client.network.INetworkImageCache;
import fi.fennovo.goteam.client.network.KeyBackend;
import fi.fennovo.goteam.client.network.ThemeBackend;
import fi.fennovo.goteam.client.network.VideoBackend;
import fi.fennovo.goteam.client.persistence.IFileManager;
import fi.fennovo.goteam.client.themes.IThemeManager;
import fi.fennovo.goteam.client.videos.IVideoManager;

/**
 * Getters can return null. Initializer sets the theme, key and chat services only once master info
 * is known, and destroyApp clears all of them.
 */
public interface IServices {
    ILocationManager getLocationManager();

    CloudBackend getCloudBackend();

    IFileManager getFileManager();

    IMasterManager getMasterManager();

    INetworkImageCache getImageCache();

    ThemeBackend getThemeBackend();

    IThemeManager getThemeManager();

    KeyBackend getKeyBackend();

    IKeyManager getKeyManager();

    VideoBackend getVideoBackend();

    IVideoManager getVideoManager();

    ChatBackend getChatBackend();

}
