/*
 * Writable side of IServices. Initializer fills each service through these setters during startup
 * and sets every one of them to null in destroyApp. Because Initializer reads earlier services
 * back through the getters to build later ones, setter order matters. For example, the cloud
 * backend and file manager are set before MasterManager is built from them.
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

public interface IServiceHolder extends IServices {
    void setLocationManager(ILocationManager locationManager);

    void setCloudBackend(CloudBackend cloudBackend);

    void setFileManager(IFileManager fileManager);

    void setMasterManager(IMasterManager masterManager);

    void setImageCache(INetworkImageCache imageCache);

    void setThemeBackend(ThemeBackend backend);

    void setThemeManager(IThemeManager backend);

    void setKeyBackend(KeyBackend keyBackend);

    void setKeyManager(IKeyManager keyManager);

    void setVideoBackend(VideoBackend videoBackend);

    void setVideoManager(IVideoManager videoManager);

    void setChatBackend(ChatBackend chatBackend);


}
