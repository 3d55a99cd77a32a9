/*
 * Brings the app's services up in two stages around master info and produces a Result holding the
 * master info and two themes. initializeApp first creates the basic services and fetches master
 * info. It then builds the theme, key and chat services from the configured URLs, and loads the
 * mobile-app theme followed by the server-group theme. The chain is stored as one promise, so
 * repeated calls share it. Any failure runs destroyApp and rejects again. restoreInstanceState
 * rebuilds the same state synchronously from caches, and tears everything down if the master info
 * or the mobile-app theme is not cached.
 */
package fi.fennovo.goteam.client.initialization;

import android.os.Bundle;

import fi.fennovo.goteam.client.fragments.FragmentInteraction;
import fi.fennovo.goteam.client.keys.KeyManager;
import fi.fennovo.goteam.client.location.LocationManager;
import fi.fennovo.goteam.client.models.backend.master.MasterInfo;
import fi.fennovo.goteam.client.models.backend.master.ServerGroup;
import fi.fennovo.goteam.client.models.backend.theme.Theme;
import fi.fennovo.goteam.client.network.NetworkImageCache;
import fi.fennovo.goteam.client.network.engines.ChatNetworkEngine;
import fi.fennovo.goteam.client.network.engines.CloudNetworkEngine;
import fi.fennovo.goteam.client.network.engines.KeyNetworkEngine;
import fi.fennovo.goteam.client.network.engines.ThemeNetworkEngine;
import fi.fennovo.goteam.client.network.engines.VidmeNetworkEngine;
import fi.fennovo.goteam.client.persistence.FileManager;
import fi.fennovo.goteam.client.persistence.Preferences;
import fi.fennovo.goteam.client.themes.ThemeManager;
import fi.fennovo.goteam.client.utilities.Promise;
import fi.fennovo.goteam.client.videos.VideoManager;

public class Initializer implements IInitializer {

    /**
     * Set by initializeApp or restoreInstanceState before any helper reads it.
     */
    private IServiceHolder serviceHolder;
    /**
     * Non-null while initialization is running or finished. destroyApp clears it so that
     * initializeApp can start over.
     */
    private Promise promise;

    private Theme mobileAppTheme;
    private Theme serverGroupTheme;
    private MasterInfo masterInfo;

    private final FragmentInteraction context;

    public Initializer(FragmentInteraction context) {
        this.context = context;
    }

    @Override
    public Promise initializeApp(IServiceHolder holder) {
        // A second call returns the existing promise without creating new services.
        if(promise != null) {
            return promise;
        }

        serviceHolder = holder;

        initializeBasicServices();

        this.promise = serviceHolder.getMasterManager().getMasterInfo()
                .then(new Promise.Callback<MasterInfo>() {
                    @Override
                    public Object run(MasterInfo parameter) {
                        masterInfo = parameter;

                        initializeMasterInfoRequiringServices();

                        // The theme manager exists only after
                        // initializeMasterInfoRequiringServices, so that call must come first.
                        return serviceHolder.getThemeManager().getTheme(resolveMobileAppThemeId());
                    }
                })
                .then(new Promise.Callback<Theme>() {
                    @Override
                    public Object run(Theme parameter) {
                        mobileAppTheme = parameter;
                        // This step must follow the assignment above, because
                        // resolveSelectedServerGroupId may read mobileAppTheme. The id passed to
                        // getTheme can be null when no matching group is found.
                        return serviceHolder.getThemeManager().getTheme(resolveServerGroupThemeId());
                    }
                })
                .then(new Promise.Callback<Theme>() {
                    @Override
                    public Object run(Theme parameter) {
                        serverGroupTheme = parameter;
                        return createResult();
                    }
                })
                .error(new Promise.Callback<Object>() {
                    @Override
                    public Object run(Object parameter) {
                        // Clearing the services and the promise lets a later initializeApp retry
                        // from scratch. Rejecting again passes the failure on to the callers.
                        destroyApp(serviceHolder);
                        if(parameter instanceof Exception) {
                            ((Exception) parameter).printStackTrace();
                        }
                        return Promise.reject(parameter);
                    }
                });
        return promise;

    }

    @Override
    public Promise getPromise() {
        return promise;
    }

    @Override
    public void destroyApp(IServiceHolder serviceHolder) {
        promise = null;
        masterInfo = null;
        mobileAppTheme = null;
        serverGroupTheme = null;
        if(serviceHolder.getLocationManager() != null) {
            serviceHolder.getLocationManager().destroy();
        }
        if(serviceHolder.getKeyManager() != null) {
            serviceHolder.getKeyManager().destroy();
        }

        serviceHolder.setLocationManager(null);
        serviceHolder.setCloudBackend(null);
        serviceHolder.setFileManager(null);
        serviceHolder.setMasterManager(null);
        serviceHolder.setImageCache(null);

        serviceHolder.setThemeBackend(null);
        serviceHolder.setThemeManager(null);

        serviceHolder.setKeyBackend(null);
        serviceHolder.setKeyManager(null);

        serviceHolder.setVideoBackend(null);
        serviceHolder.setVideoManager(null);

        serviceHolder.setChatBackend(null);
    }

    @Override
    public boolean isDone() {
        // A missing server-group theme still counts as done; only the master info and the
        // mobile-app theme are required.
        return masterInfo != null && mobileAppTheme != null;
    }

    @Override
    public void saveInstanceState(Bundle outState) {
    }

    /**
     * Nothing is read from the bundle. The state is rebuilt from the master-info and theme caches
     * instead.
     */
    @Override
    public void restoreInstanceState(Bundle savedInstanceState, IServiceHolder holder) {
        // If initialization already started or finished in this instance, there is nothing to
        // restore.
        if(promise != null) {
            return;
        }

        serviceHolder = holder;
        initializeBasicServices();

        masterInfo = serviceHolder.getMasterManager().getCachedMasterInfo();
        if(masterInfo == null) {
            destroyApp(serviceHolder);
            return;
        }
        initializeMasterInfoRequiringServices();

        mobileAppTheme = serviceHolder.getThemeManager().getCachedTheme(resolveMobileAppThemeId());
        if(mobileAppTheme == null) {
            destroyApp(serviceHolder);
            return;
        }
        serverGroupTheme = serviceHolder.getThemeManager().getCachedTheme(resolveServerGroupThemeId());
        // An already-resolved promise lets getPromise and initializeApp behave as they would after
        // a completed fetch.
        promise = Promise.resolve(createResult());
    }

    /**
     * The cloud backend and file manager are set first because the master manager, image cache and
     * video manager are built from them through the getters.
     */
    private void initializeBasicServices() {
        serviceHolder.setLocationManager(new LocationManager(context));
        serviceHolder.setCloudBackend(new CloudNetworkEngine(context.getWorkContext()));
        serviceHolder.setFileManager(new FileManager(FileManager.getExternalStorageDir(context.getContext().getApplicationContext())));
        serviceHolder.setMasterManager(new MasterManager(serviceHolder.getCloudBackend(), serviceHolder.getFileManager()));
        serviceHolder.setImageCache(new NetworkImageCache(serviceHolder.getFileManager(), context.getWorkContext()));
        serviceHolder.setVideoBackend(new VidmeNetworkEngine(context.getWorkContext()));
        serviceHolder.setVideoManager(new VideoManager(
                serviceHolder.getVideoBackend(),
                serviceHolder.getFileManager(),
                context.getContext()));
    }

    /**
     * Requires masterInfo to be non-null, since the theme, key and chat server URLs come from its
     * config. The theme manager also reuses the cloud backend and file manager from the basic
     * stage.
     */
    private void initializeMasterInfoRequiringServices() {
        serviceHolder.setThemeBackend(new ThemeNetworkEngine(
                context.getWorkContext(),
                masterInfo.getConfig().getThemeServerUrl()));
        serviceHolder.setThemeManager(new ThemeManager(
                serviceHolder.getThemeBackend(),
                serviceHolder.getCloudBackend(),
                serviceHolder.getFileManager(),
                context.getContext()));

        serviceHolder.setKeyBackend(new KeyNetworkEngine(
                context.getWorkContext(),
                masterInfo.getConfig().getKeyServerUrl()));
        serviceHolder.setKeyManager(new KeyManager(
                serviceHolder.getKeyBackend(),
                serviceHolder.getFileManager(),
                1000L,
                5000L));

        serviceHolder.setChatBackend(new ChatNetworkEngine(
                context.getWorkContext(),
                masterInfo.getConfig().getChatServiceUrl()));
    }

    /**
     * Falls back to the theme manager's default theme id when the mobile app names no theme.
     */
    private Long resolveMobileAppThemeId() {
        return masterInfo.getMobileApp().getThemeId() != null
                ? masterInfo.getMobileApp().getThemeId()
                : Long.valueOf(serviceHolder.getThemeManager().defaultTheme().getId());
    }

    /**
     * Returns null when the selected server group cannot be found in the master info.
     */
    private Long resolveServerGroupThemeId() {
        Long serverGroupId = resolveSelectedServerGroupId();
        if(serverGroupId != null) {
            ServerGroup serverGroup = masterInfo.serverGroupById(serverGroupId);
            if(serverGroup != null) {
                return serverGroup.getThemeId();
            }
        }
        return null;

    }

    /**
     * Fallback chain: first the saved preference, if that group still exists; otherwise the
     * mobile-app theme's default group, if it exists; otherwise the first server group of the
     * mobile app. For example, if the saved id is 7 but there is no group 7, and the theme default
     * 3 exists, 3 is chosen. The choice is saved back to preferences. get(0) throws if the mobile
     * app lists no server groups.
     */
    private Long resolveSelectedServerGroupId() {
        Long lastSelected = Preferences.getSelectedServerGroupId();
        if(lastSelected == null || masterInfo.serverGroupById(lastSelected) == null) {
            lastSelected = mobileAppTheme.getDefaultServerGroupId();
        }
        if(lastSelected == null || masterInfo.serverGroupById(lastSelected) == null) {
            lastSelected = masterInfo.getMobileApp().getServerGroups().get(0).getId();
        }
        Preferences.setSelectedServerGroupId(lastSelected);
        return lastSelected;
    }

    private Result createResult() {
        Result result = new Result();
        result.masterInfo = masterInfo;
        result.mobileAppTheme = mobileAppTheme;
        result.serverGroupTheme = serverGroupTheme;
        return result;
    }


}
