/*
 * Binary "or" for key expressions. It records usage for at most one key operand.
 */
package fi.fennovo.goteam.client.keys.expression;

public class KeyExpressionOrOperator extends KeyExpressionOperator {

    public KeyExpressionOrOperator() {
        super("|");
    }

    @Override
    public KeyExpressionValue evaluateInContext(KeyExpressionEvaluationContext context, KeyExpressionValue left, KeyExpressionValue right) {
        // Both sides are evaluated, even when left already holds.
        boolean leftValue = left.evaluateInContext(context);
        boolean rightValue = right.evaluateInContext(context);

        boolean result = (leftValue || rightValue) ? true : false;


        // Left is preferred when both hold. Example: "1|2" with both keys available records only
        // key 1.
        KeyExpressionValue operand = leftValue ? left : (rightValue ? right : null);

        if (operand != null && operand instanceof KeyExpressionKeyValue) {
            KeyExpressionKeyValue keyValue = (KeyExpressionKeyValue) operand;
            context.getKeyUsageCounts().addObject(keyValue.getKeyId(), keyValue.getCount());
        }

        return new KeyExpressionLiteralValue(result);
    }

    @Override
    public int precedence() {
        // Higher than "&", so "|" groups last.
        return 14;
    }
}
