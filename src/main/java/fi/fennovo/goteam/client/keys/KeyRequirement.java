/*
 * Describes something gated by keys. It has a required-key expression to test, a spend expression,
 * and the Key objects resolved for the IDs the expression names.
 */
package fi.fennovo.goteam.client.keys;

import fi.fennovo.goteam.client.models.backend.keys.Key;

import java.util.List;
import java.util.Map;

public interface KeyRequirement {

    public String getRequiredKeyExpression();
    public String getSpendKeyExpression();

    public List<Long> getRequiredKeyIds();
    /**
     * KeyRequirementStringBuilder looks up a name here for every key ID in the required
     * expression, so the map must hold each of those IDs.
     */
    public void setRequiredKeys(Map<Long, Key> requiredKeys);
    public Map<Long, Key> getRequiredKeys();

}
