/*
 * Binary "and" for key expressions. Example: with 3 of key 5 and 1 of key 7, "2x5&7" gives true
 * and records 2 of key 5 and 1 of key 7.
 */
package fi.fennovo.goteam.client.keys.expression;

public class KeyExpressionAndOperator extends KeyExpressionOperator {
    public KeyExpressionAndOperator() {
        super("&");
    }

    @Override
    public KeyExpressionValue evaluateInContext(KeyExpressionEvaluationContext context, KeyExpressionValue left, KeyExpressionValue right) {
        // Both sides are evaluated against the usages recorded so far, before this operator
        // records anything.
        boolean leftValue = left.evaluateInContext(context);
        boolean rightValue = right.evaluateInContext(context);

        boolean result = leftValue && rightValue ? true : false;

        // Usages are recorded only when both sides hold, and only for direct key operands. A
        // literal operand comes from an inner operator that already recorded its own usages.
        if (result == true) {
            if (left instanceof KeyExpressionKeyValue) {
                KeyExpressionKeyValue keyValue = (KeyExpressionKeyValue) left;
                context.getKeyUsageCounts().addObject(keyValue.getKeyId(), keyValue.getCount());
            }
            if (right instanceof KeyExpressionKeyValue) {
                KeyExpressionKeyValue keyValue = (KeyExpressionKeyValue) right;
                context.getKeyUsageCounts().addObject(keyValue.getKeyId(), keyValue.getCount());
            }
        }
        return new KeyExpressionLiteralValue(result);

    }

    @Override
    public int precedence() {
        // Lower than the "|" value of 14, so "&" groups first in parse.
        return 13;
    }
}
