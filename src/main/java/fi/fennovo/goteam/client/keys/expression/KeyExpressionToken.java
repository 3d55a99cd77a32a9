/*
 * Pairs a token type with its source text in final fields. The two parenthesis tokens are shared
 * constants, and the protected constructor leaves other tokens to subclasses or same-package code.
 */
package fi.fennovo.goteam.client.keys.expression;

/**
 * A token of a key expression: a value, an operator or a parenthesis. Tokens are shared through
 * KeyExpression's cache, so they are immutable.
 */
public class KeyExpressionToken {

    public enum Type {
        Value, Operator, LeftParen, RightParen
    }

    /**
     * These are single shared instances, so a parenthesis can be recognised by its type alone.
     */
    public static final KeyExpressionToken leftParen = new KeyExpressionToken(Type.LeftParen, "(");
    public static final KeyExpressionToken rightParen = new KeyExpressionToken(Type.RightParen, ")");

    private final Type mType;
    private final String mText;

    protected KeyExpressionToken(Type type, String text) {
        mType = type;
        mText = text;
    }

    public Type getType() {
        return mType;
    }

    public String getText() {
        return mText;
    }
}
