/*
 * A fixed boolean operand that operators return, so their result can be pushed back on the
 * evaluation stack. Its text is "true" or "false".
 */
package fi.fennovo.goteam.client.keys.expression;

public class KeyExpressionLiteralValue extends KeyExpressionValue {


    private final boolean value;

    KeyExpressionLiteralValue(boolean value) {
        super(value ? "true" : "false");
        this.value = value;
    }
    @Override
    public boolean evaluateInContext(KeyExpressionEvaluationContext context) {
        return value;
    }
}
