/*
 * Holds the state of one evaluation: the input giving available counts, and a MultiSet of key
 * usages recorded so far. KeyExpressionKeyValue subtracts those recorded usages when deciding
 * whether enough keys remain.
 */
package fi.fennovo.goteam.client.keys.expression;

import fi.fennovo.goteam.client.utilities.MultiSet;

public class KeyExpressionEvaluationContext {

    private final MultiSet<Long> mKeyUsageCounts;
    private final KeyExpressionEvaluationInput mEvaluationInput;

    public KeyExpressionEvaluationContext(KeyExpressionEvaluationInput evaluationInput) {
        mKeyUsageCounts = new MultiSet<>();
        mEvaluationInput = evaluationInput;
    }

    public KeyExpressionEvaluationInput getEvaluationInput() {
        return mEvaluationInput;
    }

    public MultiSet<Long> getKeyUsageCounts() {
        return mKeyUsageCounts;
    }
}
