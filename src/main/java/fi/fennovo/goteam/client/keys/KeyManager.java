/*
 * Tracks the user's keys (countable, time-limited permissions) in three scopes: personal, the
 * current clan and the current activity. Each scope is kept as an in-memory map, mirrored to files
 * and paired with a pending change set that is pushed to a backend. Spending goes through
 * useKeysForExpression and useKeyInstances, and granting goes through grantKeys; both adjust
 * counts, persist the instance and the change set, re-evaluate validity and post a
 * KeysChangedEvent. Two self-reposting main-thread timers drive the rest: one re-checks time-based
 * validity and deletes dead files, the other restores a server backup or sends pending diffs.
 * setActivityData must be called before clan or activity keys are recognised, because every scope
 * test reads mActivityData.
 */
package fi.fennovo.goteam.client.keys;

import android.os.Handler;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.events.KeysChangedEvent;
import fi.fennovo.goteam.client.fragments.activity.overlay.InfoOverlay;
import fi.fennovo.goteam.client.keys.expression.KeyExpression;
import fi.fennovo.goteam.client.keys.expression.KeyExpressionEvaluationInput;
import fi.fennovo.goteam.client.keys.expression.KeyExpressionEvaluationResult;
import fi.fennovo.goteam.client.keys.expression.KeyExpressionKeyValue;
import fi.fennovo.goteam.client.keys.expression.KeyExpressionToken;
import fi.fennovo.goteam.client.models.backend.keys.Key;
import fi.fennovo.goteam.client.models.backend.keys.KeyBackup;
import fi.fennovo.goteam.client.models.backend.keys.KeyDifference;
import fi.fennovo.goteam.client.models.backend.keys.KeyGrant;
import fi.fennovo.goteam.client.models.backend.keys.KeyInstance;
import fi.fennovo.goteam.client.models.backend.keys.KeyTimestamp;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.models.runtime.keys.KeyIdDifference;
import fi.fennovo.goteam.client.models.runtime.keys.KeyInstanceDifference;
import fi.fennovo.goteam.client.network.KeyBackend;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.persistence.IFileManager;
import fi.fennovo.goteam.client.persistence.Preferences;
import fi.fennovo.goteam.client.utilities.DeviceId;
import fi.fennovo.goteam.client.utilities.MultiSet;
import fi.fennovo.goteam.client.utilities.Promise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements KeyExpressionEvaluationInput, so a KeyExpression can call usagesLeftForKeyWithId and
 * the other query methods on this manager while it is evaluated.
 */
public class KeyManager implements IKeyManager, KeyExpressionEvaluationInput {

    /**
     * Result of stateForKeyInstance. Only Valid puts a personal key into mValidKeyIds, and
     * LifeEnded also zeroes the instance's count.
     */
    private static enum KeyState {
        Valid, NotYetValid, Expired, LifeEnded, UsedUp
    }

    private final KeyBackend mBackend;
    private final IFileManager mFileManager;

    /**
     * Personal key instances keyed by key id, stored under the null scope uuid. The map is created
     * once by the constructor and mutated in place afterwards.
     */
    private final Map <Long, KeyInstance> mKeyInstances;
    /**
     * up-to-date valid key identifiers.
     */
    private final Set<Long> mValidKeyIds;
    /**
     * identifiers of own keys whose changes have not yet been sent to the server.
     */
    private KeyIdDifference mMyKeysDiff;

    /**
     * Instances for the current clan, keyed by id. The field is reassigned wholesale by file
     * reloads and by setNewClanKeyInstances, so holding on to an old reference gives stale data.
     */
    private Map <Long, KeyInstance> mClanKeyInstances;
    /**
     * Clan changes not yet confirmed by the server. Each entry is a cloned instance whose count
     * holds the change amount rather than the balance, and it is persisted under the clan uuid.
     */
    private KeyInstanceDifference mClanKeysDiff;

    /**
     * Instances for the current activity, handled the same way as the clan map but under the
     * activity uuid.
     */
    private Map <Long, KeyInstance> mActivityKeyInstances;
    private KeyInstanceDifference mActivityKeysDiff;

    /**
     * Clock snapshot used by every expiry, lifetime and becomes-valid test. It is refreshed only
     * in the constructor and in validityTimerCallback, so validity between ticks is judged against
     * the last tick's time.
     */
    private long mTimeUtc = 0;

    /**
     * Both runnables run their work first and then repost themselves with their interval, so one
     * run() call starts a repeating loop until destroy() removes them.
     */
    private Runnable mValidityTimer;
    private Runnable mNetworkTimer;

    /**
     * Bound to the main looper, so timer callbacks run on the main thread.
     */
    private final Handler mHandler;

    /**
     * Set when a backend call starts and cleared in its callback. networkTimerCallback checks it
     * on entry and skips the tick while a call is outstanding.
     */
    private boolean mNetworkOperationRunning;

    /**
     * Temporarily keeps track of what keys the difference contains while the send operation is being performed.
     */
    private KeyIdDifference mMyKeysTempDiff;
    /**
     * Clan and activity updates collected since the last send. Each send turns their contents into
     * a queued KeyDifference and then replaces them with empty ones.
     */
    private KeyInstanceDifference mClanKeysTempDiff;
    private KeyInstanceDifference mActivityKeysTempDiff;

    /**
     * Enable or disable event posting
     */
    private boolean mEventsDisabled;

    /**
     * Null until setActivityData is called. While it is null every key counts as personal.
     */
    private ActivityData mActivityData;

    public KeyManager(KeyBackend backend, IFileManager fileManager, final long ticInterval, final long networkInterval) {
        mEventsDisabled = false;
        mNetworkOperationRunning = false;
        // Set up before the timers run, because their run() methods post to it.
        mHandler = new Handler(Looper.getMainLooper());

        mBackend = backend;
        mFileManager = fileManager;

        mValidKeyIds = new HashSet <>();

        mTimeUtc = System.currentTimeMillis();

        mMyKeysTempDiff = null;
        mClanKeysTempDiff = null;
        mActivityKeysTempDiff = null;

        mValidityTimer = new Runnable() {
            @Override
                public void run() {
                validityTimerCallback();
                mHandler.postDelayed(this, ticInterval);
            }
        };

        mNetworkTimer = new Runnable() {
            @Override
                public void run() {
                networkTimerCallback();
                mHandler.postDelayed(this, networkInterval);
            }
        };

        // Personal instances and their pending id diff are loaded before the timers first run, so
        // the first validity pass sees what was persisted.
        mKeyInstances = loadKeyInstancesFromFile(null);

        mMyKeysDiff = loadKeyIdDiffFromFile();

        // Clan and activity state starts empty, because no ActivityData exists yet.
        // setActivityData later reloads it from the files of the given uuids.
        mClanKeyInstances = new HashMap <>();
        mClanKeysTempDiff = new KeyInstanceDifference();
        mClanKeysDiff = new KeyInstanceDifference();

        mActivityKeyInstances = new HashMap <>();
        mActivityKeysTempDiff = new KeyInstanceDifference();
        mActivityKeysDiff = new KeyInstanceDifference();

        // The first run of each timer happens with events off, so keys that become valid on load
        // produce no KeysChangedEvent.
        mEventsDisabled = true;

        // Starting each loop synchronously here also schedules its next run. With a null backend
        // the network tick returns at once but keeps rescheduling itself.
        mValidityTimer.run();
        mNetworkTimer.run();

        mEventsDisabled = false;
    }

    /**
     * Removes both pending timer posts. This ends the loops, but a backend callback that is
     * already in flight still runs.
     */
    @Override
    public void destroy() {
        mHandler.removeCallbacks(mValidityTimer);
        mHandler.removeCallbacks(mNetworkTimer);
    }

    /**
     * Parses the expression string and evaluates it against this manager. Nothing is spent.
     */
    @Override
    public KeyExpressionEvaluationResult testExpression(String expressionStr) {
        KeyExpression expression = KeyExpression.expressionWithString(expressionStr);
        return expression.evaluate(this);
    }

    /* key tagging */
    @Override
    public void useKeysForExpression(String expressionStr, MultiSet <Long> keys) {
        KeyExpression expression = KeyExpression.expressionWithString(expressionStr);
        MultiSet <Long> keyUsageCounts = new MultiSet <>();

        final List <KeyExpressionKeyValue> keyValues = new ArrayList <>();
        for (KeyExpressionToken token : expression.getTokens()) {
            if (token instanceof KeyExpressionKeyValue && usagesLeftForKeyWithId(((KeyExpressionKeyValue)token).getKeyId()) > 0 &&
                    keys.containsObject(((KeyExpressionKeyValue)token).getKeyId()))
            {
                keyValues.add((KeyExpressionKeyValue)token);
            }
        }

        for (KeyExpressionKeyValue valueToken : keyValues) {
            keyUsageCounts.addObject(valueToken.getKeyId(), valueToken.getCount());
        }

        useKeyInstances(keyUsageCounts);
    }

    /**
     * Each non-zero entry must belong to a key that has an instance. useKeysForExpression
     * guarantees this, because usagesLeftForKeyWithId returns 0 when the instance is null.
     */
    private void useKeyInstances(MultiSet <Long> keyUsageCounts) {
        boolean myKeysDiffChanged = false;
        boolean clanKeysDiffChanged = false;
        boolean activityKeysDiffChanged = false;
        final List <KeyInstance> usedKeyInstances = new ArrayList <>();
        for (Long keyId : keyUsageCounts.objectSet()) {
            // An entry with a count of zero is skipped entirely: it is not persisted, not diffed
            // and not re-validated.
            if (keyUsageCounts.countOfObject(keyId) == 0) { continue; }

            KeyInstance instance = getKeyInstanceForId(keyId);
            usedKeyInstances.add(instance);
            int spendCount = keyUsageCounts.countOfObject(keyId);

            // hack to detect negative usage
            if (spendCount < 0) {
                // A negative usage count means "spend everything". The change then becomes minus
                // the whole current count, for example -5 when 5 are left.
                spendCount = instance.getCount() * -1;
            } else {
                // A positive usage is recorded as a negative change. Using 2 gives -2, and this
                // value is later stored in the clan or activity diff.
                spendCount = spendCount * -1;
            }


            // The balance is updated separately from the change. A negative usage empties the key
            // and clears the infinite flag. Otherwise the usage is subtracted and the result is
            // clamped at 0, so a count of 3 minus 5 gives 0.
            if (keyUsageCounts.countOfObject(keyId) < 0) {
                instance.setInfiniteCount(false);
                instance.setCount(0);
            } else {
                instance.setCount(instance.getCount() - keyUsageCounts.countOfObject(keyId));
                if (instance.getCount() < 0) {
                    instance.setCount(0);
                }
            }

            // The instance file goes to the scope the key belongs to: clan uuid, activity uuid, or
            // null for personal keys.
            if (isKeyClanKey(keyId)) {
                saveKeyInstanceToFile(instance, mActivityData.getClan().getUuid());
            } else if (isKeyActivityKey(keyId)) {
                saveKeyInstanceToFile(instance, mActivityData.getActivityUuid());
            } else {
                saveKeyInstanceToFile(instance, null);
            }

            // Clan and activity diffs store a clone that carries the change amount. The personal
            // diff stores only the key id, and its flag is set only when the id was new to the
            // diff.
            if (isKeyClanKey(keyId)) {
                addUpdateToKeysDiff(KeyDataType.Clan, instance, spendCount);
                clanKeysDiffChanged = true;
            } else if (isKeyActivityKey(keyId)) {
                addUpdateToKeysDiff(KeyDataType.Activity, instance, spendCount);
                activityKeysDiffChanged = true;
            } else {
                if(addUpdateToDiff(instance)) {
                    myKeysDiffChanged = true;
                }
            }
        }

        // Each diff file is rewritten once after the loop, and only for scopes that actually
        // changed.
        if (myKeysDiffChanged) {
            saveDiffToFile(mMyKeysDiff, null);
        }

        if (clanKeysDiffChanged) {
            saveDiffToFile(mClanKeysDiff, mActivityData.getClan().getUuid());
        }

        if (activityKeysDiffChanged) {
            saveDiffToFile(mActivityKeysDiff, mActivityData.getActivityUuid());
        }

        // Re-validation happens after the counts change, so a key spent down to 0 is reported as
        // lost in the event.
        KeysChangedEvent event = updateValidityForKeyInstances(usedKeyInstances);

        // Emptied clan and activity instances are dropped from memory and their files are deleted.
        // Personal instances are kept until collectFileGarbage removes them.
        if (mActivityData != null && mActivityData.getClan() != null) {
            removeEmptyKeysFromInstances(mClanKeyInstances, mActivityData.getClan().getUuid());
        }
        if (mActivityData != null) {
            removeEmptyKeysFromInstances(mActivityKeyInstances, mActivityData.getActivityUuid());
        }

        updateKeysToInfoView();

        if (!event.isEmpty()) {
            postEvent(event);
        }
    }

    /**
     * Returns the stored count even when the infinite flag is set. Callers check
     * hasKeyInfiniteUsages for that case.
     */
    @Override
    public int usagesLeftForKeyWithId(long keyId) {
        if (!isKeyValid(keyId)) {
            return 0;
        }

        KeyInstance instance = getKeyInstanceForId(keyId);
        if (instance == null) {
            return 0;
        }

        return instance.getCount();
    }

    @Override
    public boolean hasKeyInfiniteUsages(long keyId) {
        if (!isKeyValid(keyId)) {
            return false;
        }

        KeyInstance instance = getKeyInstanceForId(keyId);
        if (instance == null) {
            return false;
        }

        return instance.isInfiniteCount();
    }

    /* key grant */
    @Override
    public boolean grantKeys(KeyGrant grant) {
        return grantKeys(grant, true);
    }

    /**
     * With updateGrantTime false, as during a backup restore, the instance keeps its existing
     * grant time. Returns true only when the posted event carried some change.
     */
    private boolean grantKeys(KeyGrant grant, boolean updateGrantTime) {
        boolean myKeysDiffChanged = false;
        boolean clanKeysDiffChanged = false;
        boolean activityKeysDiffChanged = false;
        MultiSet <Long> gotMoreCounts = new MultiSet <>();
        Map <Long, Key> gotMoreKeys = new HashMap <>();
        Map <Long, KeyInstance> grantedKeyInstances = new HashMap <>();

        for (Key keyIn : grant.getKeys()) {
            KeyInstance instance = getKeyInstanceForId(keyIn.getId());

            if (instance == null) {
                // The grant's key is cloned before it is wrapped, so the new instance does not
                // share the Key object held by the grant.
                Key key = Helpers.clone(keyIn);
                instance = new KeyInstance(key);
                if (isKeyClanKey(key.getId())) {
                    mClanKeyInstances.put(key.getId(), instance);
                } else if (isKeyActivityKey(key.getId())) {
                    mActivityKeyInstances.put(key.getId(), instance);
                } else {
                    mKeyInstances.put(key.getId(), instance);
                }
            }

            grantedKeyInstances.put(instance.getKeyId(), instance);

            int grantCount = grant.countForKeyWithId(instance.getKeyId());
            int oldCount = instance.getCount();

            // A grant can turn the infinite flag on but never turns it off.
            if (grant.grantsInfiniteCount(instance.getKeyId())) {
                instance.setInfiniteCount(true);
            }

            // Counts are capped at the key's max count when it has one. For example, an old count
            // of 3 plus a grant of 4 with a max of 5 gives 5, so gotMore is 2.
            if (instance.getKey().hasMaxCount()) {
                instance.setCount(Math.min(oldCount + grantCount, instance.getKey().getMaxCount()));
            } else {
                instance.setCount(oldCount + grantCount);
            }
            int gotMore = instance.getCount() - oldCount;

            // Gains are reported here only for keys that were already valid before this grant. A
            // personal key that first becomes valid is reported instead by
            // updateValidityForKeyInstances, with its full count.
            if (isKeyValid(instance.getKeyId()) && gotMore != 0) {
                gotMoreCounts.addObject(instance.getKeyId(), gotMore);
                gotMoreKeys.put(instance.getKeyId(), instance.getKey());
            }

            if (updateGrantTime) {
                instance.setGrantTimeUtc(mTimeUtc);
            }

            if (isKeyClanKey(instance.getKeyId())) {
                saveKeyInstanceToFile(instance, mActivityData.getClan().getUuid());
            } else if (isKeyActivityKey(instance.getKeyId())) {
                saveKeyInstanceToFile(instance, mActivityData.getActivityUuid());
            } else {
                saveKeyInstanceToFile(instance, null);
            }

            // The clan or activity diff receives gotMore, the amount actually added after capping,
            // not the requested grant count.
            if (isKeyClanKey(instance.getKeyId())) {
                addUpdateToKeysDiff(KeyDataType.Clan, instance, gotMore);
                clanKeysDiffChanged = true;
            } else if (isKeyActivityKey(instance.getKeyId())) {
                addUpdateToKeysDiff(KeyDataType.Activity, instance, gotMore);
                activityKeysDiffChanged = true;
            } else {
                if (addUpdateToDiff(instance)) {
                    myKeysDiffChanged = true;
                }
            }
        }

        if (myKeysDiffChanged) {
            saveDiffToFile(mMyKeysDiff, null);
        }

        if (clanKeysDiffChanged) {
            saveDiffToFile(mClanKeysDiff, mActivityData.getClan().getUuid());
        }

        if (activityKeysDiffChanged) {
            saveDiffToFile(mActivityKeysDiff, mActivityData.getActivityUuid());
        }

        // The validity changes are merged with the gains and with the grant's description, picture
        // and source type, all in one event.
        KeysChangedEvent event = updateValidityForKeyInstances(grantedKeyInstances.values());

        event.getGotKeys().putAll(gotMoreKeys);
        event.getGotKeysCounts().addObjects(gotMoreCounts);
        event.setDescription(grant.getDescription());
        event.setDescriptionPictureUrl(grant.getDescriptionPictureUrl());
        event.setKeysGainedFrom(grant.getType());
        event.setShowKeyGrantDialog(grant.getShowKeyGrantDialog());

        updateKeysToInfoView();

        if (!event.isEmpty()) {
            postEvent(event);
        }

        return !event.isEmpty();
    }

    /**
     * fetches keys for requirements from the network. promise result is the _same_ requirement instance, which gets
     * mutated with the fetched keys.
     * @param requirement to be fetched
     * @return requirement instance
     */
    @Override
    public Promise getKeysForRequirement(final KeyRequirement requirement) {
        // The returned promise is resolved with the same requirement object after setRequiredKeys
        // has filled it, so callers may read either the promise result or their own reference.
        final Promise.Deferred deferred = Promise.defer();

        final List<Long> keyIds = requirement.getRequiredKeyIds();

        // nothing to do if requirement has no keys
        if (keyIds == null || keyIds.isEmpty()) {
            // mutation happens through reference
            requirement.setRequiredKeys(new HashMap <Long, Key>());
            // With a null or empty id list the promise resolves synchronously with an empty key
            // map, and no network call is made.
            deferred.resolve(requirement);
            return deferred.promise;
        }

        mBackend.getKeysWithIdentifiers(keyIds, new NetworkCallback <List <Key>>() {
            @Override
            public void call(List <Key> keys) {
                // On failure the promise is rejected with the backend error, and the requirement's
                // keys are left unchanged.
                if (hasError()) {
                    deferred.reject(getError());
                    return;
                }

                // Keys are indexed by their id. An id the backend did not return is simply absent
                // from the map.
                Map <Long, Key> keyMap = new HashMap <>(keyIds.size());
                for (Key key : keys) {
                    keyMap.put(key.getId(), key);
                }

                // mutation happens through reference
                requirement.setRequiredKeys(keyMap);
                deferred.resolve(requirement);
            }
        });

        return deferred.promise;
    }

    /**
     * Scopes are checked in order clan, activity, personal. An id listed as a clan key is
     * therefore never read from the personal map, even if a personal instance with that id exists.
     * Returns null when the chosen map lacks the id.
     */
    public KeyInstance getKeyInstanceForId(long keyId) {
        return isKeyClanKey(keyId) ? mClanKeyInstances.get(keyId) :
                isKeyActivityKey(keyId) ? mActivityKeyInstances.get(keyId) :
                        mKeyInstances.get(keyId);
    }

    /**
     * Clan and activity keys count as valid whenever their id is listed in the current
     * ActivityData. Personal keys must be in mValidKeyIds.
     */
    public boolean isKeyValid(long keyId) {
        return isKeyClanKey(keyId) || isKeyActivityKey(keyId) || mValidKeyIds.contains(keyId);
    }

    private boolean isKeyClanKey(long keyId) {
        return mActivityData != null && mActivityData.getKeyData().getClanKeyIds().contains(keyId);
    }

    private boolean isKeyActivityKey(long keyId) {
        return mActivityData != null && mActivityData.getKeyData().getActivityKeyIds().contains(keyId);
    }

    /**
     * True for every id while no ActivityData is set.
     */
    private boolean isKeyNormalKey(long keyId) {
        return mActivityData == null || !(mActivityData.getKeyData().getClanKeyIds().contains(keyId) || mActivityData.getKeyData().getActivityKeyIds().contains(keyId));
    }

    /**
     * Personal instances whose id is also listed as a clan or activity key are excluded here, so
     * the same id is not shown twice.
     */
    @Override
    public void updateKeysToInfoView() {
        List <KeyInstance> keysForInfo = new ArrayList <>();
        for (KeyInstance instance : mKeyInstances.values()) {
            KeyInstance key = mKeyInstances.get(instance.getKeyId());
            if (isKeyValid(key.getKeyId()) && isKeyNormalKey(key.getKeyId())) {
                keysForInfo.add(key);
            }
        }
        for (KeyInstance instance : mClanKeyInstances.values()) {
            KeyInstance key = mClanKeyInstances.get(instance.getKeyId());
            if (isKeyValid(key.getKeyId())) {
                keysForInfo.add(key);
            }
        }
        for (KeyInstance instance : mActivityKeyInstances.values()) {
            KeyInstance key = mActivityKeyInstances.get(instance.getKeyId());
            if (isKeyValid(key.getKeyId())) {
                keysForInfo.add(key);
            }
        }
        InfoOverlay.updateKeyInfo(keysForInfo);
    }

    /**
     * Sets ActivityData
     */
    @Override
    public void setActivityData(ActivityData activityData) {
        // The activity data is stored first because both reloads read it. The argument must not be
        // null.
        mActivityData = activityData;

        getClanKeyInstancesFromFile();
        getActivityKeyInstancesFromFile();
    }

    /**
     * Fetch clankey instances from file, plus the diffs that needs to be applied. (Changes that have been registered on this
     * device but not yet sent to the server)
     */
    @Override
    public void getClanKeyInstancesFromFile() {
        // The map and both diffs are reset before loading. Without a clan, the scope stays empty.
        mClanKeyInstances = new HashMap <>();
        mClanKeysTempDiff = new KeyInstanceDifference();
        mClanKeysDiff = new KeyInstanceDifference();
        if (mActivityData.getClan() != null) {
            mClanKeyInstances = loadKeyInstancesFromFile(mActivityData.getClan().getUuid());
            mClanKeysDiff = loadKeyInstanceDiffFromFile(mActivityData.getClan().getUuid());
            removeEmptyKeysFromInstances(mClanKeyInstances, mActivityData.getClan().getUuid());
            // The files are loaded first, and then a server fetch is started. When it succeeds,
            // setNewClanKeyInstances replaces what was loaded.
            getLatestKeyDataForClan();
        }
        updateKeysToInfoView();
    }

    /**
     * Replaces the current clankeyinstances with the ones sent in the parameter
     */
    @Override
    public void setNewClanKeyInstances(List <KeyInstance> instances) {
        // Replaces the map without writing any files. An empty KeysChangedEvent is posted without
        // an isEmpty check, so listeners are always told to refresh.
        mClanKeyInstances = new HashMap <>();
        for (KeyInstance instance : instances) {
            mClanKeyInstances.put(instance.getKeyId(), instance);
        }
        KeysChangedEvent event = new KeysChangedEvent();
        postEvent(event);
        updateKeysToInfoView();
    }

    /**
     * Fetch a list of activitykey instances from file, plus the diffs of these that have not yet been
     * sent over the network
     */
    @Override
    public void getActivityKeyInstancesFromFile() {
        // Mirrors getClanKeyInstancesFromFile, but for the activity uuid.
        mActivityKeyInstances = new HashMap <>();
        mActivityKeysTempDiff = new KeyInstanceDifference();
        mActivityKeysDiff = new KeyInstanceDifference();
        if (mActivityData.getActivityUuid() != null) {
            mActivityKeyInstances = loadKeyInstancesFromFile(mActivityData.getActivityUuid());
            mActivityKeysDiff = loadKeyInstanceDiffFromFile(mActivityData.getActivityUuid());
            removeEmptyKeysFromInstances(mActivityKeyInstances, mActivityData.getActivityUuid());
            getLatestKeyDataForActivity();
        }
        updateKeysToInfoView();
    }

    @Override
    public void setNewActivityKeyInstances(List <KeyInstance> instances) {
        mActivityKeyInstances = new HashMap <>();
        for (KeyInstance instance : instances) {
            mActivityKeyInstances.put(instance.getKeyId(), instance);
        }
        KeysChangedEvent event = new KeysChangedEvent();
        postEvent(event);
        updateKeysToInfoView();
    }


    /**
     * Only personal instances are re-checked, since clan and activity keys are always Valid in
     * stateForKeyInstance. The clock is refreshed first so that state tests use the current time.
     */
    private void validityTimerCallback() {
        mTimeUtc = System.currentTimeMillis();
        KeysChangedEvent event = updateValidityForKeyInstances(mKeyInstances.values());
        collectFileGarbage();

        if (!event.isEmpty()) {
            postEvent(event);
        }
    }

    /*
     * network timer events
     * 1. restore backend database if local db is not synchronized with backend db
     * 2. push key difference to backend
     * 3. push clan and activity key differences if there are such keys
     */
    private void networkTimerCallback() {
        // do nothing if backend is waiting for an operation to finish
        if (mNetworkOperationRunning || mBackend == null) {
            // The running flag is only checked here. Within one tick the personal, clan and
            // activity sends can therefore all be started.
            return;
        }

        // While the local store is marked unsynchronized, the tick only tries a restore, and no
        // diffs are sent until that restore succeeds.
        if (!Preferences.isKeyDatabaseSynchronized()) {
            restoreBackendBackup();
        } else {
            sendMyKeysDiff();
            if (mActivityData != null && mActivityData.getKeyData().getClanKeyIds().size() > 0) {
                // hasupdates check is inside send function
                sendClanKeysDiff();
            }

            if (mActivityData != null && mActivityData.getKeyData().getActivityKeyIds().size() > 0) {
                // hasupdates check is inside send function
                sendActivityKeysDiff();
            }
        }
    }

    /**
     * Clan and activity keys return Valid before the null check. The check order decides the
     * reported state: for example, an expired key with count 0 is Expired, not UsedUp.
     */
    private KeyState stateForKeyInstance(KeyInstance instance) {
        if (!isKeyNormalKey(instance.getKeyId())) {
            return KeyState.Valid; // Clan and Activity keys handled in separate path
        }
        // With a null instance the earlier isKeyNormalKey call has already dereferenced it, so
        // this branch is reached only for non-null instances.
        if (instance == null) {
            return KeyState.NotYetValid;
        } else if (hasKeyExpired(instance.getKey())) {
            return KeyState.Expired;
        } else if (hasInstanceLifeEnded(instance)) {
            return KeyState.LifeEnded;
        } else if (hasKeyInstanceBeenUsedUp(instance)) {
            return KeyState.UsedUp;
        } else if (!hasKeyBecameValid(instance.getKey())) {
            return KeyState.NotYetValid;
        }

        return KeyState.Valid;
    }

    /**
     * An expiry of 0 means the key never expires. Expiry is inclusive: with expiresUtc 1000, the
     * key is expired at time 1000.
     */
    private boolean hasKeyExpired(Key key) {
        return key.getExpiresUtc() != 0 && mTimeUtc >= key.getExpiresUtc();
    }

    /**
     * A lifetime of 0 means unlimited. Otherwise the instance dies at grant time plus lifetime:
     * granted at 10000 with a lifetime of 5000, it is dead from 15000 on.
     */
    private boolean hasInstanceLifeEnded(KeyInstance instance) {
        if (instance.getKey().getLifetimeMs() == 0) {
            return false;
        }
        long deathUtc = instance.getGrantTimeUtc() + instance.getKey().getLifetimeMs();
        if (mTimeUtc >= deathUtc) {
            return true;
        }
        return false;
    }

    /**
     * Only the count is examined. An instance flagged as infinite but with a count of 0 still
     * reports as used up.
     */
    private boolean hasKeyInstanceBeenUsedUp(KeyInstance instance) {
        return instance.getCount() <= 0;
    }

    /**
     * A becomes-valid time of 0 or any earlier time is already passed, because mTimeUtc is a
     * current epoch time.
     */
    private boolean hasKeyBecameValid(Key key) {
        return mTimeUtc >= key.getBecomesValidUtc();
    }

    /**
     * add and remove valid key identifiers to / from the set of valid keys. returns the events that represent the
     * changes to the valid-ness of the keys
     *
     * @param keyInstances that should be updated
     * @return truthy events for key changes during updating. may be empty depending on changes.
     */
    private KeysChangedEvent updateValidityForKeyInstances(Collection<KeyInstance> keyInstances) {
        KeysChangedEvent event = new KeysChangedEvent();

        for (KeyInstance instance : keyInstances) {
            KeyState state = stateForKeyInstance(instance);
            if (state == KeyState.NotYetValid) {
                // A key that is not yet valid leaves the valid set without being reported as lost.
                mValidKeyIds.remove(instance.getKeyId());
            } else {
                if (state == KeyState.LifeEnded) {
                    // A lifetime end zeroes the count and the infinite flag in memory only.
                    // Nothing here writes the instance file.
                    instance.setCount(0);
                    instance.setInfiniteCount(false);
                }

                if (state == KeyState.Valid && isKeyNormalKey(instance.getKeyId())) {
                    // Only the transition into the valid set is reported, with the instance's
                    // count at that moment. A key that was already valid produces no event entry.
                    if (!mValidKeyIds.contains(instance.getKeyId())) {
                        mValidKeyIds.add(instance.getKeyId());
                        event.getGotKeysCounts().addObject(instance.getKeyId(), instance.getCount());
                        event.getGotKeys().put(instance.getKeyId(), instance.getKey());
                        updateKeysToInfoView();
                    }
                } else {
                    // Clan and activity keys also reach this branch. Because they are never added
                    // to mValidKeyIds, they are reported as lost only if they were in the set as
                    // personal keys.
                    if (mValidKeyIds.contains(instance.getKeyId())) {
                        mValidKeyIds.remove(instance.getKeyId());
                        event.getLostKeys().put(instance.getKeyId(), instance.getKey());
                        updateKeysToInfoView();
                    }
                }

            }
        }

        return event;
    }

    /**
     * Removes instances that are empty
     */
    private void removeEmptyKeysFromInstances(Map <Long, KeyInstance> instances, String uuid) {
        // Empty instances are collected first and removed afterwards, because removing while
        // iterating values() would break the iteration. Only a count of exactly 0 counts as empty.
        List <KeyInstance> objectsToRemove = new ArrayList <>();
        for (KeyInstance instance : instances.values()) {
            KeyInstance key = instances.get(instance.getKeyId());
            if (key.getCount() == 0) {
                objectsToRemove.add(instance);
            }
        }

        for (KeyInstance instance : objectsToRemove) {
            instances.remove(instance.getKeyId());
            removeKeyInstanceFile(instance, uuid);
        }
    }

    /**
     * posts event to local interested parties such as views or activities
     *
     * @param event to be posted
     */
    private void postEvent(KeysChangedEvent event) {
        // Events are suppressed only while the constructor's first ticks run and while a backup
        // restore grants keys.
        if (!mEventsDisabled) {
            Log.d("GoTeam", "Keys changed: gotKeys: " + event.getGotKeysCounts().totalCount() + " lostKeys: " + event.getLostKeys().size());
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Helper method to add updates to key diff objects, returns if the operation actually added new data
     *
     * @param instance that should be added to the diff
     * @return truthy if diff changed. may be false if no key was added to diff, i.e. if identifier is updated
     */
    private boolean addUpdateToDiff(KeyInstance instance) {
        // While a personal send is in flight, the temp diff also records the id, so the change
        // survives when the pending diff is replaced after the send succeeds.
        if (mMyKeysTempDiff != null) {
            mMyKeysTempDiff.addUpdate(instance.getKeyId());
        }
        return mMyKeysDiff.addUpdate(instance.getKeyId());
    }

    private void addUpdateToKeysDiff(KeyDataType type, KeyInstance instance, int count) {
        // The clone carries the change amount as its count, so the live instance keeps its real
        // balance. The temp diff feeds the next send queue entry, and the main diff is what gets
        // persisted.
        KeyInstance keyInstance = Helpers.clone(instance);
        keyInstance.setCount(count);
        if (type == KeyDataType.Clan) {
            mClanKeysTempDiff.addUpdate(keyInstance);
            mClanKeysDiff.addUpdate(keyInstance);
        } else if (type == KeyDataType.Activity) {
            mActivityKeysTempDiff.addUpdate(keyInstance);
            mActivityKeysDiff.addUpdate(keyInstance);
        }
    }

    private Map <Long, KeyInstance> loadKeyInstancesFromFile(String uuid) {
        Map <Long, KeyInstance> keyInstances = new HashMap <>();
        // A null uuid selects the personal store. Ids whose file cannot be loaded are skipped, so
        // an unreadable file drops that key silently.
        List <Long> keyIds = mFileManager.identifiersOfSavedKeys(uuid);
        for (Long keyId : keyIds) {
            KeyInstance instance = mFileManager.keyInstanceFile(keyId, uuid).loadModelOfClass(KeyInstance.class);
            if (instance != null) {
                keyInstances.put(keyId, instance);
            }
        }
        return keyInstances;
    }

    private void saveKeyInstanceToFile(KeyInstance instance, String uuid) {
        mFileManager.keyInstanceFile(instance.getKeyId(), uuid).saveModel(instance);
    }

    private void removeKeyInstanceFile(KeyInstance instance, String uuid) {
        mFileManager.deleteKey(instance.getKeyId(), uuid);
    }

    /**
     * Each scope has a single diff file addressed by uuid, and it is overwritten on every save.
     */
    private void saveDiffToFile(Object diff, String uuid) {
        mFileManager.keyDiffFile(uuid).saveModel(diff);
    }

    private KeyIdDifference loadKeyIdDiffFromFile() {
        // A missing or unreadable diff file yields an empty diff, so the manager always has a
        // non-null pending set.
        KeyIdDifference diff = mFileManager.keyDiffFile(null).loadModelOfClass(KeyIdDifference.class);
        if (diff == null) {
            diff = new KeyIdDifference();
        }
        return diff;
    }

    private KeyInstanceDifference loadKeyInstanceDiffFromFile(String uuid) {
        KeyInstanceDifference diff = mFileManager.keyDiffFile(uuid).loadModelOfClass(KeyInstanceDifference.class);
        if (diff == null) {
            diff = new KeyInstanceDifference();
        }
        return diff;
    }

    /**
     * Collect file garbage, i.e. delete files for expired or otherwise dead keys. Stops at the first valid or
     * not yet valid key.
     */
    private void collectFileGarbage() {
        List <KeyInstance> remove = new ArrayList <>();
        // The return leaves the whole method. Nothing is deleted as soon as any personal instance,
        // in HashMap iteration order, is Valid or NotYetValid. Deletion therefore happens only
        // when every personal instance is dead.
        for (KeyInstance instance : mKeyInstances.values()) {
            KeyState state = stateForKeyInstance(instance);

            if (state == KeyState.Valid || state == KeyState.NotYetValid) {
                return;
            } else if (!mValidKeyIds.contains(instance.getKeyId()) && !mMyKeysDiff.getUpdates().contains(instance.getKeyId())
                    && !mClanKeysDiff.getUpdates().containsKey(instance.getKeyId()) && !mActivityKeysDiff.getUpdates().containsKey(instance.getKeyId()))
            {
                remove.add(instance);
            }
        }

        for (KeyInstance instance : remove) {
            mKeyInstances.remove(instance.getKeyId());
            removeKeyInstanceFile(instance, null);
        }
    }

    /*
     * fetches backend backup
     */
    private void restoreBackendBackup() {
        // The flag blocks further network ticks until the callback runs.
        mNetworkOperationRunning = true;

        mBackend.getDatabaseBackupForDeviceId(DeviceId.deviceId(), new NetworkCallback <KeyBackup>() {
            @Override
            public void call(KeyBackup backup) {
                mNetworkOperationRunning = false;

                // On error the store stays marked unsynchronized, so the next network tick retries
                // the restore.
                if (hasError()) {
                    Log.d("GoTeam", "Error restoring key backup from server: " + getError().getHttpStatusCode());
                    return;
                }

                Log.d("GoTeam", "Restoring key backup from server. instances: " + backup.getInstances().size());

                // The store is marked synchronized before the grant, so later ticks switch to
                // sending diffs.
                Preferences.setIsKeyDatabaseSynchronized(true);

                mEventsDisabled = true;
                // The restore runs as a grant with events off and grant times left unchanged.
                // Restored counts are added to the local counts, capped at each key's max count.
                KeyManager.this.grantKeys(new KeyGrant(backup), false);
                mEventsDisabled = false;
            }
        });
    }

    /*
     * send my local key diff
     */
    private void sendMyKeysDiff() {
        if (mMyKeysDiff.getUpdates().size() == 0) {
            return; // no updates to push, bail.
        }

        // The payload combines the current personal instances with the ids in the pending diff.
        KeyDifference diff = new KeyDifference(mKeyInstances, mMyKeysDiff);

        // A fresh temp diff starts collecting ids changed while the request is in flight.
        mMyKeysTempDiff = new KeyIdDifference();
        mNetworkOperationRunning = true;
        mBackend.sendKeyInstanceDifference(diff, DeviceId.deviceId(), null, new NetworkCallback <KeyTimestamp>() {
            @Override
            public void call(KeyTimestamp timestamp) {
                mNetworkOperationRunning = false;

                if (hasError()) {
                    Log.d("GoTeam", "error sending my key diff to server: " + getError().getHttpStatusCode());
                } else {
                    Log.d("GoTeam", "My key diff successfully sent");

                    // On success the pending set becomes only what changed during the send. For
                    // example, if key 4 was used mid-flight, only id 4 remains pending.
                    mMyKeysDiff = mMyKeysTempDiff;

                    saveDiffToFile(mMyKeysDiff, null);
                }
                // On error the pending diff is kept as it was. It already holds any ids changed
                // mid-flight, because addUpdateToDiff writes to both diffs.
                mMyKeysTempDiff = null; // all done, on to the next operation!
            }
        });
    }

    /*
     * sends clan key diff
     */
    @Override
    public void sendClanKeysDiff() {
        // Updates collected since the last send are appended to the ActivityData queue as one
        // KeyDifference. Then only the head of the queue is sent, so entries go out one at a time
        // in order.
        if (mClanKeysTempDiff.getUpdates().size() == 0 && mActivityData.getClanKeyDiffSendQueue().size() == 0) {
            return; // no updates to push, no items in queue - bail.
        }

        if (mClanKeysTempDiff.getUpdates().size() > 0) {
            KeyDifference diff = new KeyDifference(mClanKeysTempDiff.getUpdates());
            mActivityData.addClanKeyDiff(diff);
        }

        mClanKeysTempDiff = new KeyInstanceDifference();
        mNetworkOperationRunning = true;
        // element() is safe here because the guard above ensures that the queue or the temp diff
        // had content, and the temp diff content was just queued.
        final KeyDifference sent = mActivityData.getClanKeyDiffSendQueue().element();
        mBackend.sendKeyInstanceDifference(sent, DeviceId.deviceId(), mActivityData.getClan().getUuid(),
                new NetworkCallback <KeyTimestamp>() {
                    @Override
                    public void call(KeyTimestamp timestamp) {
                        mNetworkOperationRunning = false;

                        // On error the entry stays at the head of the queue and is resent on a
                        // later network tick.
                        if (hasError()) {
                            Log.d("GoTeam", "error sending clankey diff to server: " + getError().getHttpStatusCode() + " queue size: " + mActivityData.getClanKeyDiffSendQueue().size());
                        } else {
                            Log.d("GoTeam", "Clankey diff successfully sent");

                            // After a success the next queued entry is sent immediately. Once the
                            // queue is empty, the clan's instances are refetched from the server.
                            mActivityData.getClanKeyDiffSendQueue().remove(sent);

                            saveDiffToFile(mClanKeysDiff, mActivityData.getClan().getUuid());

                            mActivityData.getKeyData().setLatestClanKeyChangeTimestamp(timestamp.getTimestamp());

                            if (mActivityData.getClanKeyDiffSendQueue().size() > 0) {
                                sendClanKeysDiff();
                            } else {
                                getLatestKeyDataForClan();
                            }
                        }
                    }
                });
    }

    /*
     * sends activity key diff
     */
    @Override
    public void sendActivityKeysDiff() {
        // Same queue-and-send flow as sendClanKeysDiff, applied to the activity scope.
        if (mActivityKeysTempDiff.getUpdates().size() == 0 && mActivityData.getActivityKeyDiffSendQueue().size() == 0) {
            return; // no updates to push, no items in queue - bail.
        }

        if (mActivityKeysTempDiff.getUpdates().size() > 0) {
            KeyDifference diff = new KeyDifference(mActivityKeysTempDiff.getUpdates());
            mActivityData.addActivityKeyDiff(diff);
        }

        mActivityKeysTempDiff = new KeyInstanceDifference();
        mNetworkOperationRunning = true;
        final KeyDifference sent = mActivityData.getActivityKeyDiffSendQueue().element();
        mBackend.sendKeyInstanceDifference(sent, DeviceId.deviceId(), mActivityData.getActivityUuid(),
                new NetworkCallback <KeyTimestamp>() {
                    @Override
                    public void call(KeyTimestamp timestamp) {
                        mNetworkOperationRunning = false;

                        if (hasError()) {
                            Log.d("GoTeam", "error sending activitykey diff to server: " + getError().getHttpStatusCode() + " queue size: " + mActivityData.getActivityKeyDiffSendQueue().size());
                        } else {
                            Log.d("GoTeam", "Activitykey diff successfully sent");

                            // The confirmed entry is removed and the server timestamp is stored.
                            // The next entry is then sent, or the activity's instances are
                            // refetched once the queue is empty.
                            mActivityData.getActivityKeyDiffSendQueue().remove(sent);

                            saveDiffToFile(mActivityKeysDiff, mActivityData.getActivityUuid());

                            mActivityData.getKeyData().setLatestActivityKeyChangeTimestamp(timestamp.getTimestamp());

                            if (mActivityData.getActivityKeyDiffSendQueue().size() > 0) {
                                sendActivityKeysDiff();
                            } else {
                                getLatestKeyDataForActivity();
                            }
                        }
                    }
                });
    }

    /**
     * Gets the latest keydata for clan from server
     */
    @Override
    public void getLatestKeyDataForClan() {
        // Requires ActivityData with a clan, because the uuid is read directly.
        getLatestKeyDataForUuid(mActivityData.getClan().getUuid(), KeyDataType.Clan);
    }

    /**
     * Fetches the latest activitykeydata from server
     */
    @Override
    public void getLatestKeyDataForActivity() {
        getLatestKeyDataForUuid(mActivityData.getActivityUuid(), KeyDataType.Activity);
    }

    @Override
    public void getLatestKeyDataForUuid(final String uuid, final KeyDataType type) {
        mNetworkOperationRunning = true;
        mBackend.getDatabaseBackupForDeviceId(uuid, new NetworkCallback <KeyBackup>() {
            @Override
            public void call(KeyBackup backup) {
                mNetworkOperationRunning = false;

                if (hasError()) {
                    Log.d("GoTeam", "Error fetching keys from server: " + getError().getHttpStatusCode());
                    return;
                }

                if (type == KeyDataType.Clan) {
                    setNewClanKeyInstances(backup.getInstances());
                } else if (type == KeyDataType.Activity) {
                    setNewActivityKeyInstances(backup.getInstances());
                }
            }
        });
    }

    /**
     * Same as usagesLeftForKeyWithId, so invalid or missing keys report 0.
     */
    @Override
    public int countForKeyWithId(long id) {
        return usagesLeftForKeyWithId(id);
    }

}
