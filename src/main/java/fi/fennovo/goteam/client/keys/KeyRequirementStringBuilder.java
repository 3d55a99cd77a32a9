/*
 * Builds the HTML message shown for a key requirement. It parses the required expression, asks the
 * key manager whether it currently holds, and on failure lists each key operand with its count and
 * name.
 */
package fi.fennovo.goteam.client.keys;

import android.content.Context;
import android.text.Html;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.keys.expression.KeyExpression;
import fi.fennovo.goteam.client.keys.expression.KeyExpressionAndOperator;
import fi.fennovo.goteam.client.keys.expression.KeyExpressionKeyValue;
import fi.fennovo.goteam.client.keys.expression.KeyExpressionToken;

import java.util.ArrayList;
import java.util.List;

public class KeyRequirementStringBuilder {

    public static CharSequence buildString(KeyRequirement keyRequirement, IKeyManager keyManager, Context context) {
        // Any "&" in the expression switches to the "and" wording. An expression with only "|"
        // operators, or none, keeps the "or" wording.
        boolean keysInOr = true;
        KeyExpression expression = KeyExpression.expressionWithString(keyRequirement.getRequiredKeyExpression());
        for (KeyExpressionToken token : expression.getTokens()) {
            if (token instanceof KeyExpressionAndOperator) {
                keysInOr = false;
                break;
            }
        }
        String html;
        if (keyManager.testExpression(keyRequirement.getRequiredKeyExpression()).getResult()) {
            html = context.getString(R.string.key_requirement_header_positive);
        } else {
            if (keysInOr) {
                html = context.getString(R.string.key_requirement_header_negative_or);
            } else {
                html = context.getString(R.string.key_requirement_header_negative_and);
            }
            html += "<br/><br/>";


            // Key operands are gathered in token order. Parentheses and operators are dropped, so
            // nesting is not shown in the list.
            List<KeyExpressionKeyValue> requiredKeys = new ArrayList<>();
            for (KeyExpressionToken token : expression.getTokens()) {
                if (token instanceof KeyExpressionKeyValue) {
                    requiredKeys.add((KeyExpressionKeyValue) token);
                }
            }

            for (int i = 0; i < requiredKeys.size(); i++) {
                KeyExpressionKeyValue keyToken = requiredKeys.get(i);
                // A negative count marks a "must not have" requirement. It is shown as the
                // not-word followed by the absolute count, so -5x7 reads as "not 5 x name".
                html += keyToken.getCount() < 0 ? (context.getResources().getString(R.string.key_not_key) + " ") : "";
                html += Math.abs(keyToken.getCount()) + " x <i>" + keyRequirement.getRequiredKeys().get(keyToken.getKeyId()).getName() + "</i>";

                // Line breaks go between entries only, never after the last one.
                if (i != requiredKeys.size() - 1) {
                    html += "<br/>";
                }
            }
        }

        return Html.fromHtml(html);

    }

}
