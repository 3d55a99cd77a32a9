/*
 * Holds a boolean outcome and a multiset of key ids with their usage counts, both as plain mutable
 * fields set by whoever fills the result.
 */
package fi.fennovo.goteam.client.keys.expression;

import fi.fennovo.goteam.client.utilities.MultiSet;

/**
 * The outcome of KeyExpression.evaluate and the keys it would use. The counts are empty unless
 * the result is true.
 */
public class KeyExpressionEvaluationResult {

    private boolean mResult;
    /**
     * Starts as an empty set, so a result whose counts are never set reads as using no keys.
     */
    private MultiSet<Long> mKeyUsageCounts = new MultiSet<Long>();

    public boolean getResult() {
        return mResult;
    }

    public void setResult(boolean result) {
        mResult = result;
    }

    public MultiSet<Long> getKeyUsageCounts() {
        return mKeyUsageCounts;
    }

    public void setKeyUsageCounts(MultiSet<Long> keyUsageCounts) {
        mKeyUsageCounts = keyUsageCounts;
    }
}
