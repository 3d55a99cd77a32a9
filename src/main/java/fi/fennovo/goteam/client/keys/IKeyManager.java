/*
 * Declares the key-manager operations used by key-gated code. They cover granting keys, reporting
 * remaining or infinite usages per key ID, testing and spending key expressions, and loading,
 * diffing and refreshing clan and activity key instances. getKeysForRequirement answers through a
 * Promise rather than a direct value.
 */
package fi.fennovo.goteam.client.keys;

import fi.fennovo.goteam.client.keys.expression.KeyExpressionEvaluationResult;
import fi.fennovo.goteam.client.models.backend.keys.KeyGrant;
import fi.fennovo.goteam.client.models.backend.keys.KeyInstance;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.utilities.MultiSet;
import fi.fennovo.goteam.client.utilities.Promise;

import java.util.List;

public interface IKeyManager {

    public void updateKeysToInfoView();

    public void setActivityData(ActivityData activityData);

    public boolean grantKeys(KeyGrant keyGrant);

    public void sendActivityKeysDiff();

    public Promise getKeysForRequirement(KeyRequirement requirement);

    public int usagesLeftForKeyWithId(long keyId);

    public boolean hasKeyInfiniteUsages(long keyId);

    public void useKeysForExpression(String expression, MultiSet<Long> usageCounts);

    public void destroy();

    /**
     * KeyRequirementStringBuilder reads only getResult() from the returned value, using it to
     * choose between its positive and negative header.
     */
    KeyExpressionEvaluationResult testExpression(String expression);

    public void setNewClanKeyInstances(List<KeyInstance> newClanKeyInstances);
    public void setNewActivityKeyInstances(List<KeyInstance> newActivityKeyInstances);

    void getActivityKeyInstancesFromFile();
    void getClanKeyInstancesFromFile();

    void sendClanKeysDiff();

    void getLatestKeyDataForClan();
    void getLatestKeyDataForActivity();
    void getLatestKeyDataForUuid(String deviceUuid, KeyDataType keyDataType);
}
