/*
 * A key operand parsed from text. It holds when enough usages of its key remain after those
 * already recorded in the context, or, for negative counts, when not enough remain.
 */
package fi.fennovo.goteam.client.keys.expression;

// 10x1: Use 10 of key with id 1
// 1: Alias for 1x1
// -5x7: Negative requirement; require fewer than five usages left of key with id 7
public class KeyExpressionKeyValue extends KeyExpressionValue {

    private final long mKeyId;
    private final int mCount;

    public KeyExpressionKeyValue(String text) {
        super(text);

        // Text without "x" has one component and becomes count 1. Text with more than one "x"
        // falls to the else branch, where parsing the whole text as a number throws
        // NumberFormatException.
        String[] components = text.split("x");
        if (components.length == 2) {
            mCount = Integer.valueOf(components[0]);
            mKeyId = Long.valueOf(components[1]);
        } else {
            mCount = 1;
            mKeyId = Long.valueOf(text);
        }

        if (mKeyId == 0 ) {
            throw new RuntimeException("Invalid key expression value " + text);
        }
    }

    public long getKeyId() {
        return mKeyId;
    }

    public int getCount() {
        return mCount;
    }

    @Override
    public boolean evaluateInContext(KeyExpressionEvaluationContext context) {
        boolean result = true;

        // Example: input count 5 with 3 already recorded leaves 2, so "2x1" holds. For "-5x7" with
        // 4 left, 4 >= 5 is false, so the result is true.
        int usagesLeft = context.getEvaluationInput().countForKeyWithId(mKeyId) - context.getKeyUsageCounts().countOfObject(mKeyId);
        if (mCount < 0) {
            result = usagesLeft >= Math.abs(mCount) ? false : true;
        } else {
            result = usagesLeft >= mCount ? true : false;
        }

        return result;
    }
}
