/*
 * Base for binary operators. parse orders them by precedence, and evaluate hands them the two
 * popped operands plus the shared context.
 */
package fi.fennovo.goteam.client.keys.expression;

public abstract class KeyExpressionOperator extends KeyExpressionToken {
    public KeyExpressionOperator(String text) {
        super(Type.Operator, text);
    }

    public abstract KeyExpressionValue evaluateInContext(KeyExpressionEvaluationContext context, KeyExpressionValue left, KeyExpressionValue right);
    public abstract int precedence();
}
