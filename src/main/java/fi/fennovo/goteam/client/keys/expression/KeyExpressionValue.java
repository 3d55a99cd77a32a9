/*
 * Base for operands. parse sends each Value token straight to output, and evaluation asks each one
 * for a boolean against the context.
 */
package fi.fennovo.goteam.client.keys.expression;

public abstract class KeyExpressionValue extends KeyExpressionToken {


    public KeyExpressionValue(String text) {

        super(Type.Value, text);


    }

    public abstract boolean evaluateInContext(KeyExpressionEvaluationContext context);

}
