/*
 * Parses key requirement strings with KeyExpression.expressionWithString and checks both the token
 * list and the evaluation against held key counts. The evaluate helper wraps a map of id to count
 * in an anonymous KeyExpressionEvaluationInput. Every check therefore builds a fresh expression
 * that sees the same counts, and the result carries a boolean plus the keys charged.
 */
package fi.fennovo.goteam.client.keys.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Key requirement expressions: "NxID" needs N keys of id ID, "ID" one; & binds tighter than |.
 */
public class KeyExpressionTest {

    @Test
    public void tokensAndParentheses() {
        // Spaces are dropped and "2x5" stays one token, while each operator and each parenthesis
        // becomes a token of its own.
        assertEquals(list("2x5", "|", "(", "3", "&", "4", ")"), texts("2x5 | (3 & 4)"));
        assertEquals(list("(", ")"), texts("()"));
        assertEquals(KeyExpressionToken.Type.LeftParen, KeyExpressionToken.leftParen.getType());
        assertEquals(KeyExpressionToken.Type.RightParen, KeyExpressionToken.rightParen.getType());
    }

    @Test
    public void andOrAndParenthesesAgainstHeldKeys() {
        // Key 3 and key 4 are held once each, and any other id counts as zero.
        Map<Long, Integer> held = held(3L, 1, 4L, 1);
        assertTrue(evaluate("3 & 4", held).getResult());
        assertFalse(evaluate("3 & 5", held).getResult());
        assertTrue(evaluate("5 | 4", held).getResult());
        assertFalse(evaluate("5 | 6", held).getResult());
        // This is false because two of key 3 are needed and only one is held.
        assertFalse(evaluate("2x3", held).getResult());
        // & binds tighter: "5 & 6 | 3" holds, parentheses change it.
        assertTrue(evaluate("5 & 6 | 3", held).getResult());
        // Inside the parentheses 6 | 3 holds through key 3, but key 5 is missing, so the & fails.
        assertFalse(evaluate("5 & (6 | 3)", held).getResult());
        assertTrue(evaluate("2x5 | (3 & 4)", held).getResult());
        // An empty expression is true.
        assertTrue(evaluate("", held).getResult());
        // A negative count needs fewer than that many left.
        assertTrue(evaluate("-2x3", held).getResult());
        // One key 3 is held, which is not fewer than one, so this fails; for -2x3 above, 1 < 2
        // holds.
        assertFalse(evaluate("-1x3", held).getResult());
    }

    @Test
    public void usageCountsAreChargedOnlyWhenTrueAndNeverNull() {
        Map<Long, Integer> held = held(3L, 2, 4L, 1);
        KeyExpressionEvaluationResult result = evaluate("2x3 & 4", held);
        // Both sides of the & are charged: two of key 3 and one of key 4.
        assertEquals(2, result.getKeyUsageCounts().countOfObject(3L));
        assertEquals(1, result.getKeyUsageCounts().countOfObject(4L));
        // Keys charged by an inner operator are not available to an outer one.
        assertFalse(evaluate("(2x3 & 4) & 3", held).getResult());
        // The left side already holds, so the | succeeds even though the inner operator used up
        // key 3.
        assertTrue(evaluate("(2x3 & 4) | 3", held).getResult());
        KeyExpressionEvaluationResult failed = evaluate("5", held);
        assertFalse(failed.getResult());
        // A failed evaluation still returns a count object, which is empty rather than null.
        assertNotNull(failed.getKeyUsageCounts());
        assertEquals(0, failed.getKeyUsageCounts().totalCount());
        assertEquals(0, evaluate("", held).getKeyUsageCounts().totalCount());
    }

    private static KeyExpressionEvaluationResult evaluate(String expression, final Map<Long, Integer> held) {
        return KeyExpression.expressionWithString(expression).evaluate(new KeyExpressionEvaluationInput() {
            @Override
            public int countForKeyWithId(long keyId) {
                // Ids missing from the map give 0, because unboxing the null Integer would throw a
                // NullPointerException.
                Integer count = held.get(keyId);
                return count == null ? 0 : count;
            }
        });
    }

    /**
     * If both ids are equal, the second put replaces the first count.
     */
    private static Map<Long, Integer> held(long id1, int count1, long id2, int count2) {
        Map<Long, Integer> held = new HashMap<Long, Integer>();
        held.put(id1, count1);
        held.put(id2, count2);
        return held;
    }

    private static List<String> texts(String expression) {
        List<String> texts = new ArrayList<String>();
        for (KeyExpressionToken token : KeyExpression.expressionWithString(expression).getTokens()) {
            texts.add(token.getText());
        }
        return texts;
    }

    private static List<String> list(String... items) {
        List<String> list = new ArrayList<String>();
        for (String item : items) {
            list.add(item);
        }
        return list;
    }
}
