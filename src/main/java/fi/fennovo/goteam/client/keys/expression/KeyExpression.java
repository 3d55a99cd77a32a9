/*
 * Parses key-requirement strings and evaluates them against available key counts. A string is cut
 * into tokens by tokenize, then reordered into reverse Polish notation by parse. evaluate runs
 * that sequence on a stack, letting operators and key values record the usages they consume in a
 * shared context. Parsed instances are cached per string, so each distinct string is parsed once.
 */
package fi.fennovo.goteam.client.keys.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class KeyExpression {
    /**
     * Shared across all callers and keyed by the raw string. Repeated calls with the same text
     * return the same instance.
     */
    private final static Map<String, KeyExpression> cache = new HashMap<>();
    private final String expressionStr;
    private final List<KeyExpressionToken> vocabulary;
    private List<KeyExpressionToken> tokens;
    private List<KeyExpressionToken> reversePolishNotation;

    /**
     * A null string is treated as the empty expression, which evaluates to true.
     */
    public static KeyExpression expressionWithString(String expressionStr) {
        if (expressionStr == null) expressionStr = "";
        KeyExpression cachedValue = cache.get(expressionStr);
        if (cachedValue == null) {
            cachedValue = new KeyExpression(expressionStr);
            cache.put(expressionStr, cachedValue);
        }
        return cachedValue;
    }

    private KeyExpression(String expressionStr) {
        this.expressionStr = expressionStr != null ? expressionStr : "";
        vocabulary = new ArrayList<>();
        tokens = new ArrayList<>();
        reversePolishNotation = new ArrayList<>();
        // Every vocabulary entry is one character. tokenize matches them in list order at each
        // position.
        vocabulary.add(new KeyExpressionOrOperator());
        vocabulary.add(new KeyExpressionAndOperator());
        vocabulary.add(KeyExpressionToken.leftParen);
        vocabulary.add(KeyExpressionToken.rightParen);
        parse();
    }

    public List<KeyExpressionToken> getTokens() {
        return Collections.unmodifiableList(tokens);
    }

    public KeyExpressionEvaluationResult evaluate(KeyExpressionEvaluationInput input) {
        KeyExpressionEvaluationResult result;
        // An empty expression yields true without setting any usage counts.
        if (reversePolishNotation.size() == 0) {
            result = new KeyExpressionEvaluationResult();
            result.setResult(true);
        } else {
            Stack<KeyExpressionToken> stack = new Stack<>();
            KeyExpressionEvaluationContext context = new KeyExpressionEvaluationContext(input);
            for (KeyExpressionToken token : reversePolishNotation) {
                if (token.getType() == KeyExpressionToken.Type.Value) {
                    stack.push(token);
                } else {
                    // Operands come off the stack right first, so the earlier operand becomes
                    // left.
                    KeyExpressionValue right = (KeyExpressionValue) stack.peek();
                    stack.pop();
                    KeyExpressionValue left = (KeyExpressionValue) stack.peek();
                    stack.pop();
                    KeyExpressionOperator op = (KeyExpressionOperator) token;
                    KeyExpressionValue res = op.evaluateInContext(context, left, right);
                    stack.push(res);
                }
            }
            result = new KeyExpressionEvaluationResult();
            KeyExpressionValue resultValue = (KeyExpressionValue) stack.peek();
            // When the whole expression is a single key value, no operator ran, so its usage is
            // recorded here instead.
            boolean resultBool = resultValue.evaluateInContext(context);
            if (resultValue instanceof KeyExpressionKeyValue) {
                KeyExpressionKeyValue resultKeyValue = (KeyExpressionKeyValue) resultValue;
                if (resultBool) context.getKeyUsageCounts().addObject(resultKeyValue.getKeyId(), resultKeyValue.getCount());
            }
            result.setResult(resultBool);
            // Usage counts are attached only to a successful result. A failed result carries none.
            if (resultBool) {
                result.setKeyUsageCounts(context.getKeyUsageCounts());
            }
        }
        return result;
    }

    /**
     * Shunting-yard conversion. A lower precedence number binds tighter, and equal precedence
     * pops, so operators associate to the left. Example: "1|2&3" gives output 1 2 3 & |, because
     * "&" (13) does not pop "|" (14).
     */
    private void parse() {
        tokens = tokenize();
        Stack<KeyExpressionToken> stack = new Stack<>();
        List<KeyExpressionToken> output = reversePolishNotation;

        for (KeyExpressionToken token : tokens) {
            if (token.getType() == KeyExpressionToken.Type.Value) {
                output.add(token);
            } else if (token.getType() == KeyExpressionToken.Type.Operator) {
                KeyExpressionOperator op = (KeyExpressionOperator) token;
                while(stack.size() != 0) {
                    KeyExpressionToken top = stack.peek();
                    if (top.getType() == KeyExpressionToken.Type.Operator) {
                        KeyExpressionOperator topOp = (KeyExpressionOperator) top;
                        if (op.precedence() >= topOp.precedence()) {
                            stack.pop();
                            output.add(topOp);
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                stack.push(token);
            } else if (token.getType() == KeyExpressionToken.Type.LeftParen) {
                stack.push(token);
            } else if (token.getType() == KeyExpressionToken.Type.RightParen) {
                // Pops operators to output until the matching left paren, which is discarded.
                // Leftover parens at the end are flushed to output like operators.
                while (stack.size() != 0) {
                    KeyExpressionToken top = stack.peek();
                    if (top.getType() == KeyExpressionToken.Type.LeftParen) {
                        stack.pop();
                        break;
                    } else {
                        stack.pop();
                        output.add(top);
                    }
                }
            }
        }
        while(stack.size() != 0) {
            KeyExpressionToken top = stack.peek();
            stack.pop();
            output.add(top);
        }
    }

    /**
     * Scans one character at a time. Whenever an operator or paren matches, the text since the
     * previous match becomes a key value. Example: "2x5 & 7" yields key value "2x5", "&", key
     * value "7".
     */
    private List<KeyExpressionToken> tokenize() {
        List<KeyExpressionToken> tokens = new ArrayList<>();
        int prevEnd = 0;
        int i = 0;
        while (i < expressionStr.length()) {
            boolean tokenFound = false;
            for (KeyExpressionToken token : vocabulary) {
                if (token.getText().length() + i <= expressionStr.length()) {
                    if (expressionStr.substring(i, token.getText().length() + i).equals(token.getText())) {
                        tokenFound = true;
                        if (prevEnd != i) {
                            String part = expressionStr.substring(prevEnd, i);
                            appendKeyValueToArray(part, tokens);

                        }
                        i += token.getText().length();
                        prevEnd = i;
                        tokens.add(token);
                        break;
                    }
                }
            }
            if (tokenFound == false) {
                i += 1;
            }
        }
        // Text after the last operator becomes the final key value.
        if (prevEnd != expressionStr.length()) {
            appendKeyValueToArray(expressionStr.substring(prevEnd), tokens);
        }
        return tokens;
    }

    private void appendKeyValueToArray(String str, List<KeyExpressionToken> array) {
        String token = str.trim();
        // Whitespace-only gaps, such as between ")" and "&", produce no token.
        if (token.length() != 0) {
            KeyExpressionKeyValue keyValue = new KeyExpressionKeyValue(token);
            array.add(keyValue);
        }
    }
}
