/*
 * Hosts the app's fragment navigation and holds its shared services. Fragments are pushed into
 * R.id.main_fragment on the back stack. Because a back-stack entry carries only an id, each commit
 * id is recorded against the pushed fragment's class name; that map survives restarts through the
 * saved Bundle and lets popFragmentsUntil find an entry by class. QR-code URIs from intents and
 * from JoinNewActivityInitiatedEvent both end in showActivityUsingQrCode, which resolves the code
 * against master info and asks the main menu to open the activity. The splash fragment lives in
 * its own container, and removing it is also when the launch intent gets handled.
 */
package fi.fennovo.goteam.client;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.greenrobot.event.NoSubscriberEvent;

import fi.fennovo.goteam.client.dialogs.BaseDialog;
import fi.fennovo.goteam.client.dialogs.NoConnectionDialog;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.events.CoordinateUpdatedEvent;
import fi.fennovo.goteam.client.events.HeadingUpdatedEvent;
import fi.fennovo.goteam.client.events.JoinNewActivityInitiatedEvent;
import fi.fennovo.goteam.client.fragments.BaseFragment;
import fi.fennovo.goteam.client.fragments.FragmentInteraction;
import fi.fennovo.goteam.client.fragments.IBaseFragment;
import fi.fennovo.goteam.client.fragments.InitializingFragment;
import fi.fennovo.goteam.client.fragments.activity.ActivityContainerOverlay;
import fi.fennovo.goteam.client.fragments.main_menu.MainMenuFragment;
import fi.fennovo.goteam.client.initialization.IInitializer;
import fi.fennovo.goteam.client.initialization.IMasterManager;
import fi.fennovo.goteam.client.initialization.IServiceHolder;
import fi.fennovo.goteam.client.initialization.Initializer;
import fi.fennovo.goteam.client.keys.IKeyManager;
import fi.fennovo.goteam.client.localization.Localization;
import fi.fennovo.goteam.client.location.ILocationManager;
import fi.fennovo.goteam.client.models.backend.activity.ActivityDescription;
import fi.fennovo.goteam.client.models.backend.master.ActivityServer;
import fi.fennovo.goteam.client.models.backend.master.MasterInfo;
import fi.fennovo.goteam.client.models.backend.master.ServerGroup;
import fi.fennovo.goteam.client.models.runtime.Heading;
import fi.fennovo.goteam.client.models.runtime.SelectActivityQRCode;
import fi.fennovo.goteam.client.network.ChatBackend;
import fi.fennovo.goteam.client.network.CloudBackend;
import fi.fennovo.goteam.client.network.INetworkImageCache;
import fi.fennovo.goteam.client.network.KeyBackend;
import fi.fennovo.goteam.client.network.NetworkError;
import fi.fennovo.goteam.client.network.ThemeBackend;
import fi.fennovo.goteam.client.network.VideoBackend;
import fi.fennovo.goteam.client.persistence.IFileManager;
import fi.fennovo.goteam.client.persistence.Preferences;
import fi.fennovo.goteam.client.services.UploadIntentService;
import fi.fennovo.goteam.client.themes.IThemeManager;
import fi.fennovo.goteam.client.utilities.DeviceId;
import fi.fennovo.goteam.client.utilities.LocalizedFormatter;
import fi.fennovo.goteam.client.utilities.Promise;
import fi.fennovo.goteam.client.videos.IVideoManager;
import fi.brivevo.androidutilslib.context.WorkContext;
import fi.brivevo.androidutilslib.context.WorkContextProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Serves as the FragmentInteraction that fragments use for navigation, the IServiceHolder whose
 * fields store backends and managers through setter and getter pairs, and the WorkContextProvider
 * whose WorkContext follows this activity's lifecycle.
 */
public class MainActivity extends FragmentActivity implements FragmentInteraction, IServiceHolder,
        WorkContextProvider {
    /**
     * Bound to the main looper in onCreate, so work posted through getHandler runs on the UI
     * thread.
     */
    private Handler mHandler;

    /**
     * Created in onCreate and driven by onResume, onPause and onDestroy.
     */
    private WorkContext mWorkContext;

    private IInitializer mInitializer;

    // Backends
    private KeyBackend mKeyBackend;
    private CloudBackend mCloudBackend;
    private ThemeBackend mThemeBackend;
    private VideoBackend mVideoBackend;
    private ChatBackend mChatBackend;

    // Managers
    private IMasterManager mMasterManager;
    private ILocationManager mLocationManager;
    private IFileManager mFileManager;
    private IKeyManager mKeyManager;
    private IThemeManager mThemeManager;
    private IVideoManager mVideoManager;
    private INetworkImageCache mImageCache;

    /**
     * Maps a back-stack transaction id, as returned by commitAllowingStateLoss in pushFragment, to
     * the class name of the fragment that transaction showed. cleanFragmentClassNames prunes ids
     * no longer on the back stack before each push.
     */
    private HashMap<Integer, String> mFragmentClassNames = new HashMap<Integer, String>();

    /**
     * Bundle key under which mFragmentClassNames is saved and restored.
     */
    private static final String FRAGMENT_CLASS_NAMES = "fragment-class-names";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("GoTeam", "MainActivity.onCreate");

        // Preferences gets its context before getLanguage is read two lines below.
        Preferences.setContext(getApplicationContext());
        DeviceId.generateDeviceIdIfNeeded(getApplicationContext());

        // set language
        Localization.setLanguage(getApplicationContext(), Preferences.getLanguage());
        LocalizedFormatter.initialize(getApplicationContext());

        // init
        Heading.initialize(getApplicationContext());

        Helpers.loadTAZTypefaces(getApplicationContext());

        // Registers this activity for the event bus so the onEvent methods receive events;
        // onDestroy unregisters it.
        Helpers.registerEvents(this, true);
        setContentView(R.layout.main);
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mWorkContext = new WorkContext();
        mWorkContext.onCreateGlobal(this);
        mHandler = new Handler(getMainLooper());
        mInitializer = new Initializer(this);

        if (savedInstanceState != null) {
            // this happens before super's restore
            @SuppressWarnings("unchecked")
            HashMap<Integer, String> classNames =
                    (HashMap<Integer, String>) savedInstanceState.getSerializable(FRAGMENT_CLASS_NAMES);
            // The restored map's ids match the back-stack entries that super.onCreate is about to
            // restore.
            mFragmentClassNames = classNames;

            mInitializer.restoreInstanceState(savedInstanceState, this);
        }

        // Runs only after the map and the initializer state are in place, so fragments recreated
        // here see them.
        super.onCreate(savedInstanceState);

        // On a restore, the fragment manager brings back whatever fragments were saved, so the
        // splash is only added on a fresh start.
        if (savedInstanceState == null)
        	showSplash();

        // Started on every onCreate, including after a restore.
        startService(new Intent(getContext(), UploadIntentService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWorkContext.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWorkContext.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d("GoTeam", "MainActivity.onDestroy");

        Helpers.registerEvents(this, false);

        // The fragments stop first: a running activity restarts location updates when it stops,
        // and destroyApp then ends them.
        super.onDestroy();

        mInitializer.destroyApp(this);
        // The WorkContext is torn down last, after destroyApp.
        mWorkContext.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("GoTeam", "MainActivity.onSaveInstanceState");

        // Super saves the back stack first; the map is stored next to it so the ids stay paired
        // after a restore.
        super.onSaveInstanceState(outState);

        outState.putSerializable(FRAGMENT_CLASS_NAMES, mFragmentClassNames);
        mInitializer.saveInstanceState(outState);
    }

    /**
     * Creates the fragment through its no-argument constructor, shows it in the main container and
     * records its transaction id. If instantiation throws, it returns null without starting a
     * transaction.
     */
    @Override
    public <T extends BaseFragment> T pushFragment(final Class<T> fragmentClass) {
        cleanFragmentClassNames();

        T fragment = null;
        try {
            fragment = fragmentClass.newInstance();
        } catch (Exception e) {
            return fragment;
        }

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        boolean disableAnimations = BaseFragment.isAnimationsDisabled();
        // When animations are disabled, only the enter and exit animations are zero. The pop
        // animations are always set; popFragment uses an immediate pop in that case.
        transaction.setCustomAnimations(
                disableAnimations ? 0 : R.anim.enter_from_right,
                disableAnimations ? 0 : R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);
        transaction.replace(R.id.main_fragment, fragment);
        transaction.addToBackStack(null);

        // With addToBackStack the returned id identifies the new back-stack entry, so it can key
        // the map. Allowing state loss lets a push made after onSaveInstanceState commit instead
        // of throwing.
        int transactionId = transaction.commitAllowingStateLoss();

        mFragmentClassNames.put(transactionId, fragment.getClass().getName());

        return fragment;
    }

    @Override
    public <T extends BaseDialog> T pushDialog(final T fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, "dialog");
        transaction.commitAllowingStateLoss();
        return fragment;
    }

    @Override
    public void popFragment(final IBaseFragment fragment) {
        // An immediate pop finishes before this returns; otherwise the pop is queued and animated.
        if (BaseFragment.isAnimationsDisabled()) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void popFragmentsUntil(final Class<? extends IBaseFragment> fragmentClass) {
        int id = -1;

        FragmentManager fm = getSupportFragmentManager();
        int backStackEntryCount = fm.getBackStackEntryCount();
        for (int i = backStackEntryCount - 1; i >= 0; i--) {
            String currentClassName = mFragmentClassNames.get(fm.getBackStackEntryAt(i).getId());
            if (currentClassName.equals(fragmentClass.getName())) {
                id = fm.getBackStackEntryAt(i).getId();
                break;
            }
        }

        if (BaseFragment.isAnimationsDisabled()) {
            fm.popBackStackImmediate(id, 0);
        } else {
            fm.popBackStack(id, 0);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        IBaseFragment visibleFragment = (IBaseFragment) fragmentManager
                .findFragmentById(R.id.main_fragment);
        if (visibleFragment == null) {
            finish();
        }
        // Let the visible fragment handle the back event first
        else if (!visibleFragment.onBackEvent()) {
            // Otherwise let the backstack handle the transition
            super.onBackPressed();

            // If the backstack is now empty, finish the main activity
            if (fragmentManager.getBackStackEntryCount() == 0) {
                finish();
            }
        }
    }

    /**
     * Receives the bus's notice that a posted event had no subscriber, and ignores it.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEvent(final NoSubscriberEvent event) {
    }

    /**
     * Location and heading updates are delivered here too and ignored.
     */
    public void onEvent(final CoordinateUpdatedEvent event) {
    }

    public void onEvent(final HeadingUpdatedEvent event) {
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEvent(final JoinNewActivityInitiatedEvent event) {
        String url = event.getData();
        if (url == null || url.isEmpty()) return;

        popFragmentsUntil(MainMenuFragment.class);

        Log.i("GoTeam", "Join Activity clicked from a task: " + url);
        showActivityUsingQrCode(SelectActivityQRCode.parseQRCode(url));
    }

    @Override
    public void onLocalizationChanged() {
        LocalizedFormatter.initialize(this);

        IBaseFragment fragment = (IBaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).updateTexts();
        }
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Rebuilds the map keeping only ids still on the back stack. Example: the map holds 3, 5 and
     * 8, and after a pop the stack holds 3 and 5, so 8 is dropped. Since it runs before every
     * push, the map holds at most the stack depth plus the new entry.
     */
    private void cleanFragmentClassNames() {
        FragmentManager fm = getSupportFragmentManager();
        HashSet<Integer> fragmentBackStack = new HashSet<Integer>(fm.getBackStackEntryCount());
        HashMap<Integer, String> newClassNames = new HashMap<Integer, String>(fm.getBackStackEntryCount());

        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fragmentBackStack.add(fm.getBackStackEntryAt(i).getId());
        }

        for (Map.Entry<Integer, String> entry : mFragmentClassNames.entrySet()) {
            if (fragmentBackStack.contains(entry.getKey())) {
                newClassNames.put(entry.getKey(), entry.getValue());
            }
        }

        mFragmentClassNames = newClassNames;
    }

    /**
     * Delegates to the initializer with this activity and hands back its promise.
     */
    public Promise initializeApp() {
        return mInitializer.initializeApp(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String uri = intent.getDataString();
        if (uri == null || uri.isEmpty()) return;

        String[] contents = uri.split("goteam://", 2);
        if (contents.length > 1) {
            // Returns to the main menu only when an activity overlay has been recorded in the map.
            if (mFragmentClassNames.containsValue(ActivityContainerOverlay.class.getName())) {
                popFragmentsUntil(MainMenuFragment.class);
            }

            Log.i("GoTeam", "New intent with a QR code: " + contents[1]);
            showActivityUsingQrCode(SelectActivityQRCode.parseQRCode(contents[1]));
        }
    }

    /**
     * Acts on the first MainMenuFragment among the manager's fragments; if there is none, nothing
     * happens. The main menu is turned to page 0 and shows progress while master info is fetched.
     */
    private void showActivityUsingQrCode(final SelectActivityQRCode qrCode) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof MainMenuFragment) {
                final MainMenuFragment mainMenu = (MainMenuFragment) fragment;
                // Set the main menu to its first page
                mainMenu.setPage(0);
                mainMenu.showProgressDialog();

                getMasterManager().getMasterInfo().then(new Promise.Callback<MasterInfo>() {
                    @Override
                    public Object run(MasterInfo info) {
                        Promise p;
                        // A code matching no activity is rejected with "NoServerFound", and a
                        // server that refuses clients with "CannotJoinServer". Otherwise the main
                        // menu's showActivity promise is returned as the callback's result.
                        final ActivityDescription activity = qrCode.findActivityFromInfo(info);
                        if (activity == null) {
                            p = Promise.reject("NoServerFound");
                        } else {
                            ActivityServer activityServer = info.activityServerForQrCode(qrCode);
                            if (!activityServer.canClientJoin()) {
                                p = Promise.reject("CannotJoinServer");
                            } else {
                                ServerGroup serverGroup = info.serverGroupForServer(activityServer);
                                p = mainMenu.showActivity(activity, activityServer, serverGroup);
                            }
                        }
                        return p;
                    }
                }).error(new Promise.Callback<Object>() {
                    @Override
                    public Object run(Object exception) {
                        // Any failure in the chain, including the string rejections above, hides
                        // the progress dialog and picks an error dialog.
                        mainMenu.hideProgressDialog();
                        handlerQRSelectError(exception);
                        return null;
                    }
                });
                break;
            }
        }
    }

    private void handlerQRSelectError(Object exception) {
        // Only a NetworkError with an HTTP status other than 404 gets the no-connection dialog. A
        // 404, the string reasons from showActivityUsingQrCode and any other error get the
        // invalid-QR dialog. Both are colored with the default theme's main color.
        if (exception instanceof NetworkError && ((NetworkError) exception).getHttpStatusCode() != 404) {
            pushDialog(NoConnectionDialog.dialog(null, getThemeManager().defaultTheme().getMainColor()));
        } else {
            pushDialog(new SimpleDialog.Builder()
                .text(R.string.new_activity_invalid_qr)
                .buttonColor(getThemeManager().defaultTheme().getMainColor())
                .build());
        }
    }

    /**
     * Uses its own container and is not added to the back stack, so back presses and
     * popFragmentsUntil never touch it. It is called from onCreate, before any state is saved, so
     * a plain commit is used.
     */
    private void showSplash() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.splash_fragment, new InitializingFragment());
        transaction.commit();
    }

    public void removeSplash() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(getSupportFragmentManager().findFragmentById(R.id.splash_fragment));
        transaction.commit();
        // The launch intent is handled only once the splash is gone, by the same code path as
        // later intents.
        onNewIntent(getIntent()); // if we were launched by a qr, handle it.
    }

    // /////// WorkContextProvider ///////////

    @Override
    public WorkContext getWorkContext() {
        return mWorkContext;
    }

    // /////// IServiceHolder ///////////

    @Override
    public KeyBackend getKeyBackend() {
        // Each service getter returns null until the matching setter has stored a reference.
        return mKeyBackend;
    }

    @Override
    public void setKeyBackend(final KeyBackend keyBackend) {
        mKeyBackend = keyBackend;
    }

    @Override
    public CloudBackend getCloudBackend() {
        return mCloudBackend;
    }

    @Override
    public void setCloudBackend(final CloudBackend cloudBackend) {
        mCloudBackend = cloudBackend;
    }

    @Override
    public ThemeBackend getThemeBackend() {
        return mThemeBackend;
    }

    @Override
    public void setMasterManager(IMasterManager masterManager) {
        this.mMasterManager = masterManager;
    }

    @Override
    public IMasterManager getMasterManager() {
        return this.mMasterManager;
    }

    @Override
    public void setThemeBackend(final ThemeBackend themeBackend) {
        mThemeBackend = themeBackend;
    }

    @Override
    public VideoBackend getVideoBackend() {
        return mVideoBackend;
    }

    @Override
    public void setVideoBackend(final VideoBackend videoBackend) {
        mVideoBackend = videoBackend;
    }

    @Override
    public ILocationManager getLocationManager() {
        return mLocationManager;
    }

    @Override
    public void setLocationManager(final ILocationManager locationManager) {
        mLocationManager = locationManager;
    }

    @Override
    public IFileManager getFileManager() {
        return mFileManager;
    }

    @Override
    public void setFileManager(final IFileManager fileManager) {
        mFileManager = fileManager;
    }

    @Override
    public IKeyManager getKeyManager() {
        return mKeyManager;
    }

    @Override
    public void setKeyManager(final IKeyManager keyManager) {
        mKeyManager = keyManager;
    }

    @Override
    public IThemeManager getThemeManager() {
        return mThemeManager;
    }

    @Override
    public void setThemeManager(final IThemeManager themeManager) {
        mThemeManager = themeManager;
    }

    @Override
    public IVideoManager getVideoManager() {
        return mVideoManager;
    }

    @Override
    public void setVideoManager(final IVideoManager videoManager) {
        mVideoManager = videoManager;
    }

    @Override
    public INetworkImageCache getImageCache() {
        return mImageCache;
    }

    @Override
    public void setImageCache(final INetworkImageCache imageCache) {
        mImageCache = imageCache;
    }

    @Override
    public ChatBackend getChatBackend() {
        return mChatBackend;
    }

    @Override
    public void setChatBackend(final ChatBackend chatBackend) {
        mChatBackend = chatBackend;
    }
}
