/*
 * Grants and spends keys through mKeyManager in response to activity events, and keeps key data in
 * step with the backend on status updates. Joining a clan grants its ClanJoin keys. Starting the
 * activity, arriving at a checkpoint and selecting a team or prioritized connection spend keys for
 * the spend expression. Reaching a point limit or finishing grants the template's grants of the
 * matching type. Status updates compare the server's key timestamps and controller grant count
 * with the local key data. A controller grant fetch is two chained requests guarded by the
 * request-running flag, so only one such fetch runs at a time.
 */
package fi.fennovo.goteam.client.actions;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.events.ActivityStartedEvent;
import fi.fennovo.goteam.client.events.ArrivedToCheckpointEvent;
import fi.fennovo.goteam.client.events.ConnectionSelectedEvent;
import fi.fennovo.goteam.client.events.JoinedToClanEvent;
import fi.fennovo.goteam.client.events.PointsChangedEvent;
import fi.fennovo.goteam.client.events.StatusUpdateEvent;
import fi.fennovo.goteam.client.events.TeamWillFinishActivityEvent;
import fi.fennovo.goteam.client.models.backend.Clan;
import fi.fennovo.goteam.client.models.backend.activity.ActivityTemplate;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;
import fi.fennovo.goteam.client.models.backend.activity.Connection;
import fi.fennovo.goteam.client.models.backend.keys.Key;
import fi.fennovo.goteam.client.models.backend.keys.KeyGrant;
import fi.fennovo.goteam.client.models.backend.status_update.StatusUpdateResponse;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.utilities.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KeyAction extends Action {

    public void onEvent(JoinedToClanEvent event) {
        Clan clan = event.getObject();
        // A clan without join keys grants nothing, and join keys of any type other than ClanJoin
        // are ignored.
        if (clan.getClanJoinKeys() == null) {
            return;
        }
        if (clan.getClanJoinKeys().getType() == KeyGrant.Type.ClanJoin) {
            mKeyManager.grantKeys(clan.getClanJoinKeys());
        }
    }

    public void onEvent(ActivityStartedEvent event) {
        // A null or empty spend expression means there is nothing to spend.
        if (mActivity.getTemplate().getSpendKeyExpression() == null || mActivity.getTemplate().getSpendKeyExpression().length() == 0) {
            return;
        }
        // The spend call receives the key usage counts produced by testing the required
        // expression, so spending is tied to the result of that test.
        mKeyManager.useKeysForExpression(mActivity.getTemplate().getSpendKeyExpression(),
                mKeyManager.testExpression(mActivity.getTemplate().getRequiredKeyExpression()).getKeyUsageCounts());
    }

    /**
     * Runs on every points change. A PointLimit grant fires once the points reach its limit: with
     * a limit of 100 and points going from 90 to 105, the grant's uuid is recorded and its keys
     * granted, and later changes skip it.
     */
    public void onEvent(PointsChangedEvent event) {
        if (mActivity.getTemplate().getKeyGrants() != null) {
            for (KeyGrant grant : mActivity.getTemplate().getKeyGrants()) {
                if (grant.getType() != KeyGrant.Type.PointLimit) {
                    continue;
                }
                // Do not grant the same keys twice from this type
                if (mActivityData.getKeyData().getUsedGrants().contains(grant.getUuid())) {
                    continue;
                }
                if (mActivityData.getPoints() >= grant.getPointLimit()) {
                    // The uuid is recorded before granting, so a repeated points event cannot
                    // grant the same keys again.
                    mActivityData.getKeyData().getUsedGrants().add(grant.getUuid());
                    mKeyManager.grantKeys(grant);
                }
            }
        }
    }

    public void onEvent(ArrivedToCheckpointEvent event) {

        Checkpoint checkpoint = event.getObject();

        // Spending runs before this checkpoint's Arrival grants, so keys granted here cannot be
        // consumed by this checkpoint's own spend expression.
        mKeyManager.useKeysForExpression(checkpoint.getSpendKeyExpression(),
                mKeyManager.testExpression(checkpoint.getRequiredKeyExpression()).getKeyUsageCounts());

        if (checkpoint.getKeyGrants() != null) {
            for (KeyGrant grant : checkpoint.getKeyGrants()) {
                // Only Arrival grants are handed out on arrival; other grant types on the
                // checkpoint are handled elsewhere or not at all here.
                if (grant.getType() != KeyGrant.Type.Arrival) {
                    continue;
                }
                mKeyManager.grantKeys(grant);
            }
        }
    }

    public void onEvent(ConnectionSelectedEvent event) {
        Connection connection = event.getObject();

        String routing_type;

        // A start area connection takes the template's start routing type; any other connection
        // takes the routing type of the checkpoint it starts from, looked up by its start id.
        if (connection.isStartAreaConnection()) {
            routing_type = mActivity.getTemplate().getStartRoutingType();
        } else {
            routing_type = mActivity.getTemplate().checkpointById(connection.getStartId()).getRoutingType();
        }

        // Keys are only spent on prioritized/team routing
        if (!ActivityTemplate.RoutingType.TEAM.eq(routing_type) && !ActivityTemplate.RoutingType.PRIORITIZED.eq(routing_type)) {
            return;
        }

        mKeyManager.useKeysForExpression(connection.getSpendKeyExpression(),
                mKeyManager.testExpression(connection.getRequiredKeyExpression()).getKeyUsageCounts());
    }

    public void onEvent(TeamWillFinishActivityEvent event) {
        if (mActivity.getTemplate().getKeyGrants() != null) {
            for (KeyGrant grant : mActivity.getTemplate().getKeyGrants()) {
                if (grant.getType() != KeyGrant.Type.Finished) {
                    continue;
                }
                // Each Finished grant's uuid is recorded in the used grants and its keys are
                // granted on every call.
                mActivityData.getKeyData().getUsedGrants().add(grant.getUuid());
                mKeyManager.grantKeys(grant);
            }
        }
    }

    public void onEvent(StatusUpdateEvent event) {
        // While a controller key fetch is in flight the whole handler returns early, including the
        // timestamp checks below.
        if (isRequestRunning()) {
            return;
        }
        StatusUpdateResponse response = event.getObject();
        // If the clan's key collection state is newer that ours, send a request for an updated collection
        if (response.getLatestClanKeyDataTimestamp() > mActivityData.getKeyData().getLatestClanKeyChangeTimestamp()) {
            // If we don't have any clan key diffs queued up
            if (mActivityData.getClanKeyDiffSendQueue().size() == 0) {
                mKeyManager.getLatestKeyDataForClan();
            }
            // If the 'latest clan key change timestamp' hasn't been updated elsewhere, update it here
            mActivityData.getKeyData().setLatestClanKeyChangeTimestamp(response.getLatestClanKeyDataTimestamp());
        }

        // Works like the clan check above, using the activity timestamps and the activity key diff
        // queue.
        if (response.getLatestActivityKeyDataTimestamp() > mActivityData.getKeyData().getLatestActivityKeyChangeTimestamp()) {
            // If we don't have any activity key diffs queued up
            if (mActivityData.getActivityKeyDiffSendQueue().size() == 0) {
                mKeyManager.getLatestKeyDataForActivity();
            }
            // If the 'latest activity key change timestamp' hasn't been updated elsewhere, update it here
            mActivityData.getKeyData().setLatestActivityKeyChangeTimestamp(response.getLatestActivityKeyDataTimestamp());
        }

        final int controllerKeyGrantCount = response.getNumControllerKeyGrants();
        int fetchedKeysCount = mActivityData.getKeyData().getNumControllerKeyGrantsFetched();

        // Fetches only the controller grants not yet fetched: with 3 fetched and 5 reported, 3 and
        // 5 are passed to getKeysGrantedByController.
        if (fetchedKeysCount < controllerKeyGrantCount) {
            // Set before the request so that further status updates return at the top until a
            // callback clears it.
            setIsRequestRunning(true);
            mBackend.getKeysGrantedByController(fetchedKeysCount, controllerKeyGrantCount, new NetworkCallback<List<KeyGrant>>() {
                @Override
                public void call(final List<KeyGrant> grants) {
                    // A disabled action drops the response; setEnabled(false) already cleared the
                    // running flag.
                    if (!isEnabled()) {
                        return;
                    }
                    // On error the flag is cleared and the fetched count is left as it was, so a
                    // later status update retries the same range.
                    if (hasError()) {
                        Log.d("GoTeam", "Error fetching keys granted by controller: " + getError().getHttpStatusCode());
                        setIsRequestRunning(false);
                        return;
                    }
                    // Key ids from all grants go into a set, so a key shared by several grants is
                    // requested once.
                    Set<Long> keyIds = new HashSet<Long>();
                    for (KeyGrant grant : grants) {
                        keyIds.addAll(grant.keyIds());
                    }
                    mKeyBackend.getKeysWithIdentifiers(new ArrayList<Long>(keyIds), new NetworkCallback<List<Key>>() {
                        @Override
                        public void call(List<Key> keys) {
                            // The flag is cleared before the enabled and error checks, so every
                            // outcome of the second request ends the fetch.
                            setIsRequestRunning(false);
                            if (!isEnabled()) {
                                return;
                            }
                            if (hasError()) {
                                Log.d("GoTeam", "Error fetching keys granted by controller: " + getError().getHttpStatusCode());
                                setIsRequestRunning(false);
                                return;
                            }
                            Log.d("GoTeam", "Successfully fetched " + keys.size() + " keys granted by controller");
                            // The fetched count advances only after both requests succeed, so a
                            // failure anywhere repeats the whole range later.
                            mActivityData.getKeyData().setNumControllerKeyGrantsFetched(controllerKeyGrantCount);
                            // Indexing the fetched keys by id lets each grant pick out its own
                            // keys through its keyIds.
                            Map<Long, Key> keyMap = new HashMap<Long, Key>();
                            for (Key key : keys) {
                                keyMap.put(key.getId(), key);
                            }
                            for (KeyGrant grant : grants) {
                                // Fill out keys by their ids using the fetched keys
                                grant.setKeys(CollectionUtils.valuesForKeys(keyMap, grant.keyIds()));
                                // Call the KeyManager to process the new keys
                                mKeyManager.grantKeys(grant);
                            }
                        }
                    });
                }
            });
        }
    }
}
