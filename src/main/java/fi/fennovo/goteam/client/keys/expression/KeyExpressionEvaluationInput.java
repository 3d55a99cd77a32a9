package fi.fennovo.goteam.client.keys.expression;

/**
 * Input to a {@link KeyExpression} evaluation.
 */
public interface KeyExpressionEvaluationInput {

    /**
     * @param keyId Target key's ID.
     * @return The number of keys with the given ID.
     */
    int countForKeyWithId(long keyId);
}
