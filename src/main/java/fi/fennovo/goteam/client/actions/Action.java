package fi.fennovo.goteam.client.actions;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.keys.IKeyManager;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.network.ActivityBackend;
import fi.fennovo.goteam.client.network.ChatBackend;
import fi.fennovo.goteam.client.network.KeyBackend;
import fi.fennovo.goteam.client.persistence.IBinaryDataProvider;

/**
 * A base class for activity actions. This is the super class of all classes placed inside the <code>fi.fennovo.goteam.client.actions</code> package.
 * <p>
 * Action shouldn't be mutated when they are used unless stated otherwise. An action is switched on by calling the {@link #setEnabled(boolean)} method with <code>true</code> and
 * off with <code>false</code>. Switching off an Action will reset its internal state in case it has one, allowing the action to be in a known state when it is reactivated again.
 * <p>
 * Be default the action uses normal events, but this behavior may be altered by changing {@link #mUseStickyEvents}. Use sticky events only with actions that are an exception to the rule stated in the first
 * paragraph.
 */
public abstract class Action {

    /**
     * When false, setEnabled never touches the event bus, so this action receives no onEvent calls
     * at all.
     */
    protected final boolean mHasEvents;
    private boolean mEnabled = false;
    private boolean mIsRequestRunning = false;

    protected ActivityData mActivityData;
    protected Activity mActivity;
    protected ActivityBackend mBackend;
    protected KeyBackend mKeyBackend;
    protected ChatBackend mChatBackend;
    protected IBinaryDataProvider mDataProvider;
    protected IKeyManager mKeyManager;

    protected boolean mUseStickyEvents = false;

    /**
     * Subclasses use this flag so they never start a backend request while an earlier one is still
     * running.
     */
    protected boolean isRequestRunning() {
        return mIsRequestRunning;
    }

    protected void setIsRequestRunning(boolean state) {
        mIsRequestRunning = state;
    }

    public Action() {
        this.mHasEvents = true;
    }

    protected Action(boolean has_events) {
        this.mHasEvents = has_events;
    }

    public void setActivityData(ActivityData data) {
        this.mActivityData = data;
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    public void setBackend(ActivityBackend backend) {
        this.mBackend = backend;
    }

    public void setDataProvider(IBinaryDataProvider provider) {
        this.mDataProvider = provider;
    }

    public void setKeyManager(IKeyManager manager) {
        this.mKeyManager = manager;
    }

    public void setKeyBackend(KeyBackend backend) {
        mKeyBackend = backend;
    }

    public void setChatBackend(ChatBackend backend) {
        mChatBackend = backend;
    }

    /**
     * Disabling clears the running-request flag, so a re-enabled action can start a new request.
     * In-flight callbacks check isEnabled() and drop their results.
     */
    public void setEnabled(boolean enable) {
        mEnabled = enable;
        if (!enable) {
            setIsRequestRunning(false);
        }
        if (mHasEvents) {
            // Sticky registration happens only on enable, and is skipped if the action is already
            // registered. Disabling always goes through Helpers.registerEvents with false.
            if (mUseStickyEvents && mEnabled) {
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().registerSticky(this);
                }
            } else {
                Helpers.registerEvents(this, mEnabled);
            }
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

}
