/*
 * Runs one team's play of a downloaded activity: it builds every state and action object, shares
 * the activity, runtime data, backend and helpers with them, and moves between states in response
 * to EventBus events. The expected order is construction, then loadActivity or downloadActivity,
 * then startActivityInView, and finally stop. The current position in the state machine lives in
 * ActivityData as a stack of state simple names, and states are looked up by those names. Runtime
 * data, per-state data, the backend model and the descriptor are written to files keyed by the
 * descriptor id, so a later loadActivity can resume the same state.
 */
package fi.fennovo.goteam.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.actions.Action;
import fi.fennovo.goteam.client.actions.InsideVisitableGPSCheckpointAction;
import fi.fennovo.goteam.client.actions.KeyAction;
import fi.fennovo.goteam.client.actions.MessageReceiveAction;
import fi.fennovo.goteam.client.actions.OutOfActivityZoneAction;
import fi.fennovo.goteam.client.actions.ScannedQRCodeAction;
import fi.fennovo.goteam.client.actions.TravelledDistanceAction;
import fi.fennovo.goteam.client.actions.periodic.MessageSendAction;
import fi.fennovo.goteam.client.actions.periodic.StatusUpdateAction;
import fi.fennovo.goteam.client.actions.periodic.TaskAnswerSendAction;
import fi.fennovo.goteam.client.dialogs.BaseDialog;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.events.ActivityStartedEvent;
import fi.fennovo.goteam.client.events.ActivityStateMachineChangedEvent;
import fi.fennovo.goteam.client.events.CoordinateUpdatedEvent;
import fi.fennovo.goteam.client.events.ExitConfirmationEvent;
import fi.fennovo.goteam.client.events.HeadingUpdatedEvent;
import fi.fennovo.goteam.client.events.JoinedToClanEvent;
import fi.fennovo.goteam.client.events.PersonalTimeLimitReachedEvent;
import fi.fennovo.goteam.client.events.StatusUpdateEvent;
import fi.fennovo.goteam.client.events.TeamEndedActivityEvent;
import fi.fennovo.goteam.client.events.TeamFinishedActivityEvent;
import fi.fennovo.goteam.client.events.TeamJoinedToActivity;
import fi.fennovo.goteam.client.events.TeamReachedFinishArea;
import fi.fennovo.goteam.client.events.TeamReachedFinishWithoutFinishArea;
import fi.fennovo.goteam.client.fragments.FinishedActivityFragment;
import fi.fennovo.goteam.client.fragments.FragmentInteraction;
import fi.fennovo.goteam.client.fragments.activity.ActivityContainerFragment;
import fi.fennovo.goteam.client.fragments.main_menu.MainMenuFragment;
import fi.fennovo.goteam.client.initialization.IMasterManager;
import fi.fennovo.goteam.client.keys.IKeyManager;
import fi.fennovo.goteam.client.location.ILocationManager;
import fi.fennovo.goteam.client.models.DictionaryModel;
import fi.fennovo.goteam.client.models.backend.Clan;
import fi.fennovo.goteam.client.models.backend.CustomMap;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.backend.status_update.StatusUpdate;
import fi.fennovo.goteam.client.models.backend.status_update.StatusUpdateResponse;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.models.runtime.ActivityDescriptor;
import fi.fennovo.goteam.client.models.runtime.BinData;
import fi.fennovo.goteam.client.models.runtime.Heading;
import fi.fennovo.goteam.client.network.ActivityBackend;
import fi.fennovo.goteam.client.network.ActivityResultUploader;
import fi.fennovo.goteam.client.network.ChatBackend;
import fi.fennovo.goteam.client.network.KeyBackend;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.activity_downloader.ActivityDownloader;
import fi.fennovo.goteam.client.network.engines.ActivityNetworkEngine;
import fi.fennovo.goteam.client.persistence.FileHandle;
import fi.fennovo.goteam.client.persistence.IBinaryDataProvider;
import fi.fennovo.goteam.client.persistence.IFileManager;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.protocols.PlayTimer;
import fi.fennovo.goteam.client.protocols.StateChanger;
import fi.fennovo.goteam.client.sound.ISoundPlayer;
import fi.fennovo.goteam.client.sound.SoundPlayer;
import fi.fennovo.goteam.client.states.CheckpointState;
import fi.fennovo.goteam.client.states.FinishState;
import fi.fennovo.goteam.client.states.OnDemandTaskState;
import fi.fennovo.goteam.client.states.OutOfActivityZoneState;
import fi.fennovo.goteam.client.states.SelectingNextTargetState;
import fi.fennovo.goteam.client.states.StartState;
import fi.fennovo.goteam.client.states.State;
import fi.fennovo.goteam.client.states.TravellingToCheckpointState;
import fi.fennovo.goteam.client.states.TravellingToFinishAreaState;
import fi.fennovo.goteam.client.states.TravellingToStartAreaState;
import fi.fennovo.goteam.client.states.WaitingForLaunchState;
import fi.fennovo.goteam.client.themes.IThemeManager;
import fi.fennovo.goteam.client.themes.ThemeMix;
import fi.fennovo.goteam.client.utilities.DuplicateFileResolver;
import fi.fennovo.goteam.client.utilities.MapTileCreator;
import fi.fennovo.goteam.client.videos.IVideoManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes itself to states, actions and the root view as their state changer, play timer and source
 * of activity files, so those objects reach the shared data only through this instance.
 */
public class ActionTrack implements StateChanger, PlayTimer, IBinaryDataProvider {
    /**
     * Counts custom maps whose tile creation has reported completion during a download; the last
     * completion is detected by comparing it with the number of custom maps.
     */
    private int mProcessedMaps = 0;
    /**
     * Keyed by class simple name, the same strings pushed onto the ActivityData state stack, so a
     * stack entry can be turned back into its State object.
     */
    private Map<String, State> mStates;
    /**
     * Keyed by class simple name like the states; the whole map is also handed to the result
     * uploader.
     */
    private Map<String, Action> mActions;
    private ActivityData mActivityData;
    private Activity mActivity;
    private ActivityDescriptor mDescriptor;

    // We keep activeState so that we don't have to search stack all the time
    private State mActiveState;

    // Files
    private final IFileManager mFileManager;

    // Network
    private ActivityBackend mBackend;
    /**
     * Non-null only while a download is in progress; it is cleared when the download callback
     * finishes or when cancelDownload runs.
     */
    private ActivityDownloader mDownloader;
    /**
     * Non-null while an upload runs, which stops startActivityResultUpload from starting a second
     * one.
     */
    private ActivityResultUploader mResultUploader;

    // GPS
    private final ILocationManager mLocationManager;
    // Sound player
    private final ISoundPlayer mSoundPlayer;

    // Others
    private final IKeyManager mKeyManager;
    private final KeyBackend mKeyBackend;
    private final IThemeManager mThemeManager;
    private final IVideoManager mVideoManager;
    private final IMasterManager mMasterManager;
    private final ChatBackend mChatBackend;
    // View
    private ActivityContainerFragment mRootView = null;
    /**
     * Supplies the context, the work context and the UI handler used throughout this class.
     */
    private FragmentInteraction mHost;

    //Status updates thread
    private boolean mListeningStatusUpdates = true;

    /**
     * Key in state change data under which the end-of-activity message text reaches the end state.
     */
    public static final String StateChangeDataEndActivityMessage = "endactivitymessage";

    /**
     * The state keys are joined with underscores and a persistence id, for example
     * "stateData_stateModel_" followed by that id.
     */
    private static final String StateDataKey = "stateData";
    private static final String StateModelKey = "stateModel";
    private static final String StateChangeDataKey = "stateChangeData";
    private static final String BackendModelKey = "backendModel";
    private static final String ActivityDataKey = "activityData";
    private static final String ActivityKey = "activity";
    private static final String ActivityDescriptorKey = "activityDescriptor";

    /**
     * The host must be non-null because its context is used for the sound player and its work
     * context for the backend.
     */
    public ActionTrack(ILocationManager locationManager, KeyBackend keyBackend,
                       IKeyManager keyManager, IFileManager fileManager,
                       IThemeManager themeManager, IVideoManager videoManager,
                       IMasterManager masterManager, ChatBackend chatBackend,
                       FragmentInteraction host) {
        super();
        // Locals
        mLocationManager = locationManager;
        mKeyBackend = keyBackend;
        mKeyManager = keyManager;
        mFileManager = fileManager;
        mThemeManager = themeManager;
        mVideoManager = videoManager;
        mMasterManager = masterManager;
        mChatBackend = chatBackend;
        mHost = host;

        // At this point no states or actions exist yet, so this only stores the empty data;
        // createStates hands it to every state afterwards.
        setActivityData(new ActivityData());

        mSoundPlayer = new SoundPlayer(mHost.getContext());

        // Create collections
        createStates();
        // Runs after createStates, so setBackend pushes the new backend into the states that
        // received a null backend during their setup loop.
        createBackend();
        // Created last, so every action receives the backend that already exists.
        createActions();
    }

    /**
     * Creates one instance of each state class by reflection; registering the same class twice
     * raises an AssertionError.
     */
    private void createStates() {
        mStates = new HashMap<String, State>();

        registerTo(mStates, StartState.class);
        registerTo(mStates, TravellingToStartAreaState.class);
        registerTo(mStates, WaitingForLaunchState.class);
        registerTo(mStates, SelectingNextTargetState.class);
        registerTo(mStates, TravellingToCheckpointState.class);
        registerTo(mStates, CheckpointState.class);
        registerTo(mStates, TravellingToFinishAreaState.class);
        registerTo(mStates, FinishState.class);
        registerTo(mStates, OnDemandTaskState.class);
        registerTo(mStates, OutOfActivityZoneState.class);

        // Set states
        for (State s : mStates.values()) {
            s.setLocationManager(mLocationManager);
            s.setActivityData(mActivityData);
            // The activity is still null during construction; setActivity later replaces it in
            // every state.
            s.setActivity(mActivity);
            // The backend is null at this point; createBackend sets it on all states right after
            // this method returns.
            s.setBackend(mBackend);
            s.setSoundPlayer(mSoundPlayer);
            s.setKeyManager(mKeyManager);
            // States drive transitions and reach files and the play timer through this instance.
            s.setStateChanger(this);
            s.setDataProvider(this);
            s.setPlayTimer(this);
        }
    }

    private void createBackend() {
        setBackend(new ActivityNetworkEngine(mHost.getWorkContext()));
    }

    /**
     * Actions get the key and chat backends in addition to what states receive, but no view
     * manager or sound player.
     */
    private void createActions() {
        mActions = new HashMap<String, Action>();
        registerTo(mActions, InsideVisitableGPSCheckpointAction.class);
        registerTo(mActions, OutOfActivityZoneAction.class);
        registerTo(mActions, TravelledDistanceAction.class);
        registerTo(mActions, StatusUpdateAction.class);
        registerTo(mActions, TaskAnswerSendAction.class);
        registerTo(mActions, ScannedQRCodeAction.class);
        registerTo(mActions, MessageReceiveAction.class);
        registerTo(mActions, MessageSendAction.class);
        registerTo(mActions, KeyAction.class);

        // Set data and activity for actions
        for (Action a : mActions.values()) {
            a.setDataProvider(this);
            a.setActivityData(mActivityData);
            a.setActivity(mActivity);
            a.setBackend(mBackend);
            a.setKeyManager(mKeyManager);
            a.setKeyBackend(mKeyBackend);
            a.setChatBackend(mChatBackend);
        }
    }

    /**
     * Returns a descriptor for each saved activity that can still be read, and deletes from
     * storage any activity whose descriptor load returns null.
     */
    public static List<ActivityDescriptor> savedActivities(IFileManager fileManager) {
        List<Long> identifiers = fileManager.identifiersOfSavedActivities();
        List<ActivityDescriptor> descriptors = new ArrayList<ActivityDescriptor>();

        for (Long identifier : identifiers) {
            ActivityDescriptor descriptor = loadDescriptorForActivityWithId(identifier, fileManager);
            if (descriptor != null) {
                descriptors.add(descriptor);
            } else {
                // Descriptor is corrupted or doesn't exist -> delete that activity
                fileManager.deleteActivity(identifier);
            }
        }

        // Reverses the file manager's order; if ids 1, 2 and 3 all load, the list holds the
        // descriptors for 3, 2 and 1.
        Collections.reverse(descriptors);
        return descriptors;
    }

    /**
     * Reads the descriptor file stored under the "activityDescriptor" key for the given id, the
     * file saveDescriptor writes.
     */
    public static ActivityDescriptor loadDescriptorForActivityWithId(long identifier,
                                                                     IFileManager fileManager) {
        FileHandle file = fileManager.objectFileForActivity(ActivityDescriptorKey, identifier);
        return file.loadModelOfClass(ActivityDescriptor.class);
    }

    /**
     * mRootView is assigned only in startActivityInView and never reset in this class, so it
     * reports true from the first start onward.
     */
    public boolean isStarted() {
        return mRootView != null;
    }

    /**
     * Requires a loaded activity and a descriptor with a non-empty team name, and may be called
     * only once per instance. A saved Ongoing activity is resumed in its stored state; otherwise
     * the start events are posted and the machine begins at StartState.
     */
    public void startActivityInView(ActivityContainerFragment rootView) {
        // Check if already started or data not initialized
        if (isStarted()) {
            throw new IllegalStateException("activity is already started");
        }

        if (mActivity == null) {
            throw new IllegalStateException("activity not loaded or downloaded");
        }

        if (mDescriptor == null || mDescriptor.getTeamName() == null || mDescriptor.getTeamName().isEmpty()) {
            throw new IllegalStateException("teamName must be set");
        }

        // Initialize
        setRootView(rootView);
        setInitialLocation();
        setActionsEnabled(true);

        // Register events
        registerEventHandlers();

        // Copies the identity of the loaded activity into the runtime data, which key and chat
        // managers read after the calls below.
        mActivityData.setActivityId(mActivity.getId());
        mActivityData.setActivityUuid(mActivity.getUuid());
        // Initialize data for chat.
        initializeDataForChat();

        if (mKeyManager != null) {
            mKeyManager.setActivityData(mActivityData);
        }

        if (mChatBackend != null) {
            mChatBackend.setActivityData(mActivityData);
        }

        // Enter state and start engine
        if (ActivityData.ActivityStatus.Ongoing.equals(mActivityData.getActivityStatus())) {
            // activity ongoing
            resumeActivityFromState(mActiveState);
        } else {
            // activity not started
            mActivityData.setActivityStatus(ActivityData.ActivityStatus.Ongoing);
            // Start and clan-join events are posted only on a first start, never on a resume.
            EventBus.getDefault().post(new ActivityStartedEvent());
            if (mDescriptor.getClan() != null) {
                EventBus.getDefault().post(new JoinedToClanEvent(mDescriptor.getClan()));
            }
            // changeState posts the state entry to the UI handler, so StartState is entered only
            // after this method has returned.
            changeState(StartState.class, null);
            // Saves immediately so that a reload sees the Ongoing status and resumes instead of
            // starting again.
            saveRuntimeData();
        }
    }

    /**
     * Always applies the template's coordinate offset, but sets a position only when the runtime
     * data holds none, so a resumed activity keeps its saved coordinate.
     */
    private void setInitialLocation() {
        mLocationManager.setOffset(new GeoCoordinate(this.mActivity.getTemplate().getLatOffset(), this.mActivity.getTemplate().getLonOffset()));

        // Set GPS position
        if (mActivityData.getCoordinate() == null) {
            // A no-GPS activity places the team at a random point near the zone centre within the
            // configured distance, with heading 0, instead of asking the location manager.
            if (mActivity.getTemplate().getNoGpsGame()) {
                // Set mock location
                mActivityData.setCoordinate(mActivity.getTemplate().getZone().calculateRandomCoordinateNearbyCenter(Config.FAKE_LOCATION_RANDOMIZATION_METERS));
                mActivityData.setHeading(new Heading(0));
            } else {
                mActivityData.setCoordinate(mLocationManager.getLastCoordinate());
                mActivityData.setHeading(mLocationManager.getLastHeading());
            }
        }
    }

    private void setActionsEnabled(boolean enable) {
        for (Action a : mActions.values()) {
            a.setEnabled(enable);
        }
    }

    private void registerEventHandlers() {
        Helpers.registerEvents(this, true);
    }

    /**
     * Has no effect before the activity is started. Actions are disabled before the key diffs are
     * sent, backend work is cancelled, every active state is exited, and the data is saved before
     * the event handlers are unregistered.
     */
    public void stop() {
        // Remember last status update
        if (isStarted()) {
            // Records a final status update built from the current runtime data so it is part of
            // what gets saved.
            mActivityData.addStatusUpdate(StatusUpdate.statusUpdateForActivityData(mActivityData));

            setActionsEnabled(false);

            // Send remaining key diffs and clear the key ids
            mKeyManager.sendClanKeysDiff();
            clearClanKeyIds();
            mKeyManager.sendActivityKeysDiff();
            clearActivityKeyIds();
            // Initializes the location provider again through the host context.
            startLocationManager();

            cancelAllBackendOperations();

            // Stop states
            exitAllStates();
            // Save data
            saveRuntimeData();

            Helpers.registerEvents(this, false);
        }
    }

    private void cancelAllBackendOperations() {
        mBackend.cancelAllRunningOperations();
    }

    public void save() {
        saveRuntimeData();
    }

    /**
     * Needs mDescriptor set, since every file is keyed by the descriptor id; it writes runtime
     * data, each state's files, the backend model and the descriptor.
     */
    private void saveRuntimeData() {
        // Save state
        long identifier = mDescriptor.getId();
        FileHandle file = mFileManager.objectFileForActivity(ActivityDataKey, identifier);
        file.saveModel(mActivityData);

        saveStateData();
        saveBackendModel();
        saveDescriptor();
    }

    /**
     * Writes the activity itself, which does not change during play, so only downloadActivity
     * calls this.
     */
    private void saveConstantData() {
        // Save state
        long identifier = mDescriptor.getId();
        FileHandle file = mFileManager.objectFileForActivity(ActivityKey, identifier);
        file.saveModel(mActivity);

        saveDescriptor();
    }

    private void saveDescriptor() {
        // Save state
        long identifier = mDescriptor.getId();
        FileHandle file = mFileManager.objectFileForActivity(ActivityDescriptorKey, identifier);
        // Goes through getDescriptor so the saved descriptor carries the current activity status
        // from the runtime data.
        file.saveModel(getDescriptor());
    }

    /**
     * Writes two files per state; the model file is written only when the state has a model, while
     * the change data is always written, wrapped in a DictionaryModel.
     */
    private void saveStateData() {
        long identifier = mDescriptor.getId();
        for (State state : mStates.values()) {
            DictionaryModel changeData = new DictionaryModel();
            changeData.setDict(state.getStateChangeData());

            FileHandle stateModelFile = mFileManager.objectFileForActivity(StateDataKey + "_" + StateModelKey + "_" + state.getPersistenceId(),
                    identifier);
            FileHandle stateChangeDataFile = mFileManager.objectFileForActivity(StateDataKey + "_" + StateChangeDataKey + "_" + state.getPersistenceId(),
                    identifier);

            if (state.getModel() != null) {
                stateModelFile.saveModel(state.getModel());
            }
            stateChangeDataFile.saveModel(changeData);
        }
    }

    private void saveBackendModel() {
        long identifier = mDescriptor.getId();
        FileHandle file = mFileManager.objectFileForActivity(BackendModelKey, identifier);

        file.saveModel(mBackend.getModel());
    }

    /**
     * The descriptor is set first so the backend gets its activity id and server URL, and so
     * setActivityData can fall back on the descriptor's team name and clan. The runtime data is
     * loaded before the state data, and setting it also chooses the active state from the top of
     * the saved stack.
     */
    public void loadActivity(ActivityDescriptor descriptor) {
        long identifier = descriptor.getId();

        setDescriptor(descriptor);

        FileHandle file = mFileManager.objectFileForActivity(ActivityKey, identifier);
        Activity activity = file.loadModelOfClass(Activity.class);
        setActivity(activity);

        file = mFileManager.objectFileForActivity(ActivityDataKey, identifier);
        ActivityData activityData = file.loadModelOfClass(ActivityData.class);
        setActivityData(activityData);

        loadStateData();
        loadBackendModel();
    }

    /**
     * A state model is restored only if the state already holds a model, whose class tells the
     * loader what to build, and only if its file exists; change data is restored only when its
     * file exists.
     */
    private void loadStateData() {
        long identifier = mDescriptor.getId();

        for (State state : mStates.values()) {
            FileHandle stateFile = mFileManager.objectFileForActivity(StateDataKey + "_" + StateModelKey + "_" + state.getPersistenceId(),
                    identifier);

            FileHandle changeDataFile = mFileManager.objectFileForActivity(StateDataKey + "_" + StateChangeDataKey + "_" + state.getPersistenceId(),
                    identifier);

            if (state.getModel() != null && stateFile.exists()) {
                state.setModel(stateFile.loadModelOfClass(state.getModel().getClass()));
            }

            if (changeDataFile.exists()) {
                DictionaryModel changeData = changeDataFile.loadModelOfClass(DictionaryModel.class);
                state.setStateChangeData(changeData.getDict());
            }
        }
    }

    private void loadBackendModel() {
        long identifier = mDescriptor.getId();
        FileHandle file = mFileManager.objectFileForActivity(BackendModelKey, identifier);

        // The class to load is taken from the backend's current model.
        mBackend.setModel(file.loadModelOfClass(mBackend.getModel().getClass()));
    }

    /**
     * Downloads the activity, resolves duplicate files, then creates map tiles for each custom
     * map. Only when every tile job has finished are the activity and runtime data saved and the
     * callback called, so the saved files and the callback always come after all tiles are ready.
     */
    public void downloadActivity(final ActivityDescriptor descriptor,
                                 final CallbackBlock.P2<Integer, Integer> progressCallback,
                                 final NetworkCallback<Activity> callback) {
        mDownloader = new ActivityDownloader(mHost.getWorkContext());
        mDownloader.downloadActivity(descriptor, mKeyBackend, mFileManager, progressCallback,
                new NetworkCallback<Activity>() {
                    @Override
                    public void call(final Activity activity) {
                        if (!hasError()) {
                            new DuplicateFileResolver(activity, mFileManager, progressCallback) {
                                @Override
                                public void done() {
                                    setDescriptor(descriptor);
                                    setActivity(activity);

                                    // With no custom maps there is no tile work, so the activity
                                    // is saved and reported at once.
                                    if (activity.getTemplate().getCustomMapsList().size() == 0) {
                                        saveConstantData();
                                        saveRuntimeData();

                                        callback.setError(getError());
                                        callback.call(activity);
                                        mDownloader = null;
                                    } else {
                                        // Create map tiles for each custom map.
                                        for (CustomMap customMap : activity.getTemplate().getCustomMapsList()) {
                                            MapTileCreator.createMapTiles(mHost.getHandler(), ActionTrack.this, customMap,
                                                    progressCallback, new CallbackBlock.P0() {
                                                        @Override
                                                        public void call() {
                                                            mProcessedMaps++;
                                                            if (mProcessedMaps >= activity.getTemplate().getCustomMapsList().size()) {
                                                                saveConstantData();
                                                                saveRuntimeData();

                                                                callback.setError(getError());
                                                                callback.call(activity);
                                                                mDownloader = null;
                                                            }
                                                        }
                                                    });
                                        }

                                    }
                                }
                            }.resolve();
                        } else {
                            // Error
                            callback.setError(this.getError());
                            callback.call(activity);

                            mDownloader = null;
                        }
                    }
                });
    }

    /**
     * Does nothing if no download is running; otherwise cancels it and clears the reference so a
     * new download can start.
     */
    public void cancelDownload() {
        if (mDownloader != null) {
            mDownloader.cancelDownload();
            mDownloader = null;
        }
    }

    /**
     * Ignored while an earlier uploader is still held; stopActivityResultUpload must run before
     * another upload can start.
     */
    public void startActivityResultUpload(NetworkCallback<Integer> progressCallback) {
        if (mResultUploader == null) {
            mResultUploader = new ActivityResultUploader(mActivityData, mActions);
            mResultUploader.startUpload(progressCallback);
        }
    }

    public void stopActivityResultUpload() {
        if (mResultUploader != null) {
            mResultUploader.stopUpload();
            mResultUploader = null;
        }
    }

    /**
     * The onEvent methods follow EventBus's naming for subscriber methods and receive events once
     * this object is registered.
     */
    public void onEvent(CoordinateUpdatedEvent e) {
        mActivityData.setCoordinate(e.getObject());

        if (mLocationManager != null) {
            mActivityData.setLocation(mLocationManager.getLastLocation());
        }
    }

    public void onEvent(HeadingUpdatedEvent e) {
        // Changes the angle of the existing Heading object in place, so the runtime data must
        // already hold a heading.
        mActivityData.getHeading().setAngle(e.getHeading());
    }

    /**
     * The activity is stopped, which saves its data, before returning to the main menu.
     */
    public void onEvent(ExitConfirmationEvent e) {
        // exit
        stop();
        popToMainMenu();
    }

    /**
     * The timer is paused and the activity stopped first; the finished view is shown only once
     * every open dialog has closed.
     */
    public void onEvent(TeamFinishedActivityEvent e) {
        // stop activity
        setPlayTimerPause(true);
        stop();

        if (mRootView.getNumOpenDialogs() > 0) {
            mRootView.setDialogClosedCallback(new CallbackBlock<BaseDialog>() {
                @Override
                public void call(BaseDialog dialog) {
                    // Wait until all the dialogs are closed
                    if (mRootView.getNumOpenDialogs() <= 0) {
                        mRootView.setDialogClosedCallback(null);
                        popToFinishedView();
                    }
                }
            });
        } else {
            popToFinishedView();
        }
    }

    /**
     * An ended activity is checked before a kick-out, so a response that reports both is treated
     * as time running out.
     */
    public void onEvent(StatusUpdateEvent e) {
        if (mListeningStatusUpdates) {
            StatusUpdateResponse response = e.getObject();
            if (response.hasActivityEnded()) {
                ranOutOfActivityTime();
                mListeningStatusUpdates = false;
            } else if (response.isTeamKickedOut()) {
                teamKickedOut();
                mListeningStatusUpdates = false;
            }
        }
    }

    /**
     * Goes to the finish-area travel state when the template defines a finish area, otherwise
     * straight to FinishState; no end message is passed.
     */
    public void onEvent(TeamEndedActivityEvent e) {
        Class<? extends State> stateClass = FinishState.class;
        if (mActivity.getTemplate().getFinishArea() != null) {
            stateClass = TravellingToFinishAreaState.class;
        }
        // Pause time
        setPlayTimerPause(true);
        // Push end state
        changeState(stateClass, null);
    }

    public void onEvent(PersonalTimeLimitReachedEvent e) {
        ranOutOfActivityTime();
    }

    public void onEvent(TeamReachedFinishArea e) {
        finishReached(R.string.state_owtf_reached_finish);
    }

    public void onEvent(TeamReachedFinishWithoutFinishArea e) {
        finishReached(R.string.state_snts_game_ended);
    }

    /**
     * A silent mode below 1 plays the goal sound, so 0 plays a sound and 1 or more vibrates. The
     * localized end message reaches FinishState through the change data.
     */
    private void finishReached(int endMessageId) {
        if (mActivity.getTemplate().getSilentMode() < 1) {
            mSoundPlayer.playSound(ISoundPlayer.Sound.GOAL_REACHED, true);
        } else {
            mSoundPlayer.vibrate();
        }

        // Pause time
        setPlayTimerPause(true);

        Map<String, Object> data = new HashMap<String, Object>();
        data.put(StateChangeDataEndActivityMessage, mHost.getContext().getString(endMessageId));

        changeState(FinishState.class, data);
    }

    /**
     * With a finish area the team must travel to it and gets the "with finish area" message;
     * without one the team goes to FinishState with the other message.
     */
    private void ranOutOfActivityTime() {
        Class<? extends State> stateClass = FinishState.class;
        int endMessageId = R.string.game_ended_without_fa;
        if (mActivity.getTemplate().getFinishArea() != null) {
            stateClass = TravellingToFinishAreaState.class;
            endMessageId = R.string.game_ended_with_fa;
        }

        // Pause time
        setPlayTimerPause(true);
        // Exit all states
        exitAllStates();

        if (mActivity.getTemplate().getSilentMode() < 1) {
            mSoundPlayer.playSound(ISoundPlayer.Sound.RAN_OUT_OF_ACTIVITY_TIME, true);
        } else {
            mSoundPlayer.vibrate();
        }

        Map<String, Object> data = new HashMap<String, Object>();
        data.put(StateChangeDataEndActivityMessage, mHost.getContext().getString(endMessageId));

        // Change view to end state
        changeState(stateClass, data);
    }

    /**
     * The activity is stopped before the dialog is shown, and the dialog returns to the main menu
     * whichever answer is given, since the callback ignores it.
     */
    private void teamKickedOut() {
        setPlayTimerPause(true);
        stop();

        if (mActivity.getTemplate().getSilentMode() < 1) {
            mSoundPlayer.playSound(ISoundPlayer.Sound.TEAM_KICKED_OUT, true);
        } else {
            mSoundPlayer.vibrate();
        }
        mRootView.showDialog(new SimpleDialog.Builder()
                        .text(R.string.game_end_kicked_out)
                        .callback(new CallbackBlock.P2<SimpleDialog, Boolean>() {
                            @Override
                            public void call(SimpleDialog dialog, Boolean ok) {
                                popToMainMenu();
                            }
                        })
                        .build()
        );
    }

    public void onEvent(TeamJoinedToActivity e) {
        initializeDataForChat();
    }

    /**
     * Lets the chat backend share the activity backend's model, and copies the team id into the
     * runtime data once the backend knows the team.
     */
    private void initializeDataForChat() {
        if (mBackend != null && mBackend.getModel() != null) {
            mChatBackend.setModel(mBackend.getModel());
        }

        if (getTeamId() != null) {
            mActivityData.setTeamId(getTeamId());
        }
    }

    // StateChanger
    @Override
    public void changeState(Class<? extends State> stateClass, Map<String, Object> stateChangeData) {
        // Exit current state, change state and propapage actions
        exitAllStates();

        mActivityData.getStateStack().clear();
        mActivityData.getStateStack().push(stateClass.getSimpleName());
        enterState(stateWithClass(stateClass), false, stateChangeData);
    }

    @Override
    public void pushState(Class<? extends State> stateClass, Map<String, Object> stateChangeData) {
        // Exit current state, change state and propapage actions
        mActiveState.exit();
        mActivityData.getStateStack().push(stateClass.getSimpleName());
        enterState(stateWithClass(stateClass), false, stateChangeData);
    }

    @Override
    public void popState() {
        // Exit current state, change state and propapage actions
        mActiveState.exit();
        mActivityData.getStateStack().pop();
        State state = mStates.get(mActivityData.getStateStack().peek());
        enterState(state, true, state.getStateChangeData());
    }

    /**
     * Goes over all registered states rather than the stack, exiting each one that reports itself
     * active.
     */
    private void exitAllStates() {
        for (State s : mStates.values()) {
            if (s.isActive()) {
                s.exit();
            }
        }
    }

    /**
     * Entry is posted to the host's UI handler, so mActiveState changes only when the runnable
     * runs; right after changeState or pushState returns, it still points at the previous state.
     */
    private void enterState(final State stateToActivate, final boolean resume, final Map<String, Object> stateChangeData) {
        // Enter state from UI thread
        mHost.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mActiveState = stateToActivate;
                stateToActivate.enterWithResumingFlag(resume, stateChangeData);
                EventBus.getDefault().post(new ActivityStateMachineChangedEvent());
            }
        });
    }

    /**
     * Re-enters the given state with resume set, using the change data it already holds.
     */
    private void resumeActivityFromState(State state) {
        enterState(state, true, state.getStateChangeData());
    }

    // IBinaryDataProvider

    @Override
    public Bitmap getImage(long id) {
        // Files are named by the decimal form of the id, so 42 reads the file named "42".
        return getImage(Long.toString(id));
    }

    /**
     * Returns null and logs a warning when the file is missing; otherwise it decodes the stream
     * and closes the file.
     */
    @Override
    public Bitmap getImage(String identifier) {
        FileHandle file = mFileManager.dataFileForActivity(identifier, mActivity.getId());

        // Read binary
        Bitmap b = null;
        if (!file.exists()) {
            Log.w("GoTeam", "Activity " + mActivity.getId() + " File " + identifier + " not found.");
        } else {
            b = BitmapFactory.decodeStream(file.inputStream());
            file.close();
        }

        return b;
    }

    @Override
    public BinData getData(String identifier) {
        FileHandle file = mFileManager.dataFileForActivity(identifier, mActivity.getId());

        // Read binary
        BinData d = null;
        if (!file.exists()) {
            Log.w("GoTeam", "Activity " + mActivity.getId() + " File \"" + identifier + "\" not found.");
        } else {
            d = file.loadBinary();
        }

        return d;
    }

    @Override
    public String getAudioPath(long identifier) {
        FileHandle file = mFileManager.dataFileForActivity(identifier, mActivity.getId());

        // Resolve file path
        String d = null;
        if (!file.exists()) {
            Log.w("GoTeam", "Activity " + mActivity.getId() + " File " + identifier + " not found.");
        } else {
            d = file.getFile().getAbsolutePath();
        }

        return d;
    }

    @Override
    public String saveImage(Bitmap image, String identifier) {
        FileHandle file = mFileManager.dataFileForActivity(identifier, mActivity.getId());
        OutputStream stream = file.outputStream();

        if (image == null || stream == null) {
            // Error saving image
            Log.e("GoTeam", "Activity " + mActivity.getId() + " File \"" + identifier + "\" output failed");
        } else {
            image.compress(Bitmap.CompressFormat.JPEG, Config.TASK_ANSWER_IMAGE_QUALITY, stream);
            file.close();
            image.recycle();
        }

        return file.getFile().getAbsolutePath();
    }

    @Override
    public FileHandle getMapTile(int x, int y, int zoom, long mapId) {
        return mFileManager.tileFileForActivity(zoom, x, y, mActivity.getId(), mapId);
    }

    // PlayTimer
    @Override
    public long getPlayTime() {
        return mActivityData.getPlayTime();
    }

    @Override
    public void startPlayTimer() {
        // Stores the start as wall-clock milliseconds.
        mActivityData.setPlayTimerStartTime(new Date().getTime());
    }

    @Override
    public void setPlayTimerPause(boolean isPaused) {
        long now = new Date().getTime();
        if (mActivityData.getPlayTimerPauseTime() == 0) {
            // play timer is running
            if (isPaused) {
                // pause it
                mActivityData.setPlayTimerPauseTime(now);
            } else {
                // running
            }
        } else {
            // play timer is paused
            if (isPaused) {
                // paused
            } else {
                // unpause
                mActivityData.addPlayTimerPauseDuration(now - mActivityData.getPlayTimerPauseTime());
                mActivityData.setPlayTimerPauseTime(0);
            }
        }
    }

    // Setters
    private void setActivity(Activity activity) {
        mActivity = activity;

        // Enable location events unless this is a no-GPS activity
        mLocationManager.setEventsEnabled(!mActivity.getTemplate().getNoGpsGame());

        // Set activity for states
        if (mStates != null) {
            for (State s : mStates.values()) {
                s.setActivity(activity);
            }
        }

        // Set activity for actions
        if (mActions != null) {
            for (Action a : mActions.values()) {
                a.setActivity(activity);
            }
        }

        if (mRootView != null) {
            mRootView.setActivity_(mActivity);
        }
    }

    /**
     * Points the backend at the descriptor's activity id and server URL, and spreads a non-null
     * team name to the data and the backend.
     */
    private void setDescriptor(ActivityDescriptor descriptor) {
        this.mDescriptor = descriptor;

        if (mBackend != null) {
            mBackend.setActivityId(descriptor.getId());
            mBackend.setUrl(descriptor.getServer().getUrl());
        }

        if (descriptor.getTeamName() != null) {
            setTeamName(descriptor.getTeamName());
        }
    }

    /**
     * Writes the name to each of the runtime data, descriptor and backend that exists.
     */
    public void setTeamName(String teamName) {
        if (mActivityData != null) {
            this.mActivityData.setTeamName(teamName);
        }

        if (mDescriptor != null) {
            this.mDescriptor.setTeamName(teamName);
        }

        if (mBackend != null) {
            this.mBackend.setTeamName(teamName);
        }
    }

    /**
     * Writes the clan to each of the runtime data, descriptor and backend that exists.
     */
    public void setClan(Clan clan) {
        if (mActivityData != null) {
            this.mActivityData.setClan(clan);
        }

        if (mDescriptor != null) {
            this.mDescriptor.setClan(clan);
        }

        if (mBackend != null) {
            this.mBackend.setClan(clan);
        }
    }

    /**
     * Shares the data with states, actions and the view, and takes the active state from the top
     * of the stack. A non-empty team name or a clan in the data wins and is pushed everywhere;
     * otherwise the descriptor's value is copied into the data only.
     */
    private void setActivityData(ActivityData data) {
        // Set and publish
        mActivityData = data;

        // Set data for states
        if (mStates != null) {
            for (State s : mStates.values()) {
                s.setActivityData(mActivityData);
            }
        }

        // Set data for actions
        if (mActions != null) {
            for (Action a : mActions.values()) {
                a.setActivityData(mActivityData);
            }
        }

        // Only a loaded non-empty stack sets the active state; a fresh empty stack leaves
        // mActiveState unchanged.
        if (mActivityData.getStateStack().size() > 0) {
            mActiveState = mStates.get(mActivityData.getStateStack().peek());
        }

        if (mActivityData.getTeamName() != null && !mActivityData.getTeamName().isEmpty()) {
            setTeamName(mActivityData.getTeamName());
        }
        if ((mActivityData.getTeamName() == null || mActivityData.getTeamName().isEmpty()) && mDescriptor != null) {
            mActivityData.setTeamName(mDescriptor.getTeamName());
        }

        if (mActivityData.getClan() != null) {
            setClan(mActivityData.getClan());
        }
        if (mActivityData.getClan() == null && mDescriptor != null) {
            mActivityData.setClan(mDescriptor.getClan());
        }

        if (mRootView != null) {
            mRootView.setActivityData(mActivityData);
        }
    }

    /**
     * Used both at construction and later, so it tolerates maps that do not exist yet.
     */
    private void setBackend(ActivityBackend backend) {
        mBackend = backend;
        // Set backend to possible states
        if (mStates != null) {
            for (State s : mStates.values()) {
                s.setBackend(mBackend);
            }
        }

        // Set backend to possible actions
        if (mActions != null) {
            for (Action a : mActions.values()) {
                a.setBackend(mBackend);
            }
        }
    }

    /**
     * Gives the view every manager and the theme built from the descriptor, then makes the view
     * the view manager of each state.
     */
    private void setRootView(ActivityContainerFragment rootView) {
        mRootView = rootView;

        mRootView.setDataProvider(this);
        mRootView.setKeyManager(mKeyManager);
        mRootView.setLocationManager(mLocationManager);
        mRootView.setThemeManager(mThemeManager);
        mRootView.setVideoManager(mVideoManager);
        mRootView.setActivityData(mActivityData);
        mRootView.setActivity_(mActivity);
        mRootView.setTheme(ThemeMix.themeForActivity(mDescriptor, mThemeManager, mMasterManager));

        // Set rootview for states
        if (mStates != null) {
            for (State s : mStates.values()) {
                s.setViewManager(rootView);
            }
        }
    }

    /**
     * Clan key ids are set only when the template has at least one clan and are emptied otherwise;
     * shown and activity key ids are always copied from the template.
     */
    public void setKeyData() {
        if (this.mActivity.getTemplate().getClans() != null && this.mActivity.getTemplate().getClans().size() > 0) {
            mActivityData.getKeyData().setClanKeyIds(mActivity.getTemplate().getClanKeyIds());
        } else {
            clearClanKeyIds();
        }

        mActivityData.getKeyData().setShownKeyIds(mActivity.getTemplate().getShownKeyIds());

        mActivityData.getKeyData().setActivityKeyIds(mActivity.getTemplate().getActivityKeyIds());
    }

    private void clearClanKeyIds() {
        mActivityData.getKeyData().setClanKeyIds(new ArrayList<Long>());
    }

    private void clearActivityKeyIds() {
        mActivityData.getKeyData().setActivityKeyIds(new ArrayList<Long>());
    }

    // Gps
    public void disableGpsIfNoGpsActivity() {
        // Stops the location provider for no-GPS activities only; other activities are left alone.
        if (mActivity.getTemplate().getNoGpsGame()) {
            mLocationManager.stopLocationProvider();
        }
    }

    public void startLocationManager() {
        mLocationManager.initLocationProvider(mHost.getContext());
    }

    public Long getTeamId() {
        // Null until the backend exists and knows its team.
        if (mBackend != null && mBackend.getTeam() != null) {
            return mBackend.getTeam().getTeamId();
        } else {
            return null;
        }
    }

    // Util
    private <T extends State> T stateWithClass(Class<T> clazz) {
        try {
            return (T) mStates.get(clazz.getSimpleName());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Getters
    public ActivityDescriptor getDescriptor() {
        // Copies the current activity status into the descriptor on each call, so everything that
        // saves or reads it sees the live status.
        if (mDescriptor != null && mActivityData != null) {
            mDescriptor.setActivityStatus(mActivityData.getActivityStatus());
        }

        return mDescriptor;
    }

    public Activity getActivity() {
        return mActivity;
    }

    private void popToMainMenu() {
        // Go back to main menu
        mRootView.getHostActivity().popFragmentsUntil(MainMenuFragment.class);
    }

    private void popToFinishedView() {
        // Reloads the descriptor from storage, the copy that stop has just saved, and passes it to
        // the finished view.
        mRootView.getHostActivity().pushFragment(FinishedActivityFragment.class)
                .setActivityDescriptor(loadDescriptorForActivityWithId(mActivity.getId(), mFileManager));
    }

    /**
     * Needs a no-argument constructor that newInstance can reach; if instantiation fails, the
     * error is logged and the class is left out of the map.
     */
    private <T> void registerTo(Map<String, T> m, Class<? extends T> clazz) {
        if (m.containsKey(clazz.getSimpleName())) {
            throw new AssertionError("Item " + clazz.getSimpleName() + " already present in map.");
        }

        try {
            m.put(clazz.getSimpleName(), clazz.newInstance());
        } catch (InstantiationException e) {
            Log.e("GoTeam", "Instantiation error on " + clazz.getSimpleName(), e);
        } catch (IllegalAccessException e) {
            Log.e("GoTeam", "Instantiation error on " + clazz.getSimpleName(), e);
        }
    }
}
