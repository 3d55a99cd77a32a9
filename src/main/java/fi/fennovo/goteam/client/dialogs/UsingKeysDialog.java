/*
 * Builds a confirmation dialog that lists which keys an action would spend and how many uses of
 * each remain. The static factory returns a dialog only when at least one key from the spend
 * expression still has uses, appears in the evaluation of the required expression and has a
 * non-zero count; otherwise it returns null. On each text update the list is rebuilt from the key
 * manager, and the result becomes the body text that the parent renders.
 */
package fi.fennovo.goteam.client.dialogs;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.keys.IKeyManager;
import fi.fennovo.goteam.client.keys.KeyRequirement;
import fi.fennovo.goteam.client.keys.expression.KeyExpression;
import fi.fennovo.goteam.client.keys.expression.KeyExpressionEvaluationResult;
import fi.fennovo.goteam.client.keys.expression.KeyExpressionKeyValue;
import fi.fennovo.goteam.client.keys.expression.KeyExpressionToken;
import fi.fennovo.goteam.client.models.backend.keys.Key;
import fi.fennovo.goteam.client.protocols.CallbackBlock;

import java.util.ArrayList;
import java.util.List;

public class UsingKeysDialog extends SimpleDialog {

	/**
	 * Both fields are set only by usingKeysDialog, and createTexts reads them on every text
	 * update.
	 */
	private KeyRequirement mKeyRequirement;

	private IKeyManager mKeyManager;

	/**
	 * The wrapped callback fires only on OK, and cancel is ignored. Callers must handle a null
	 * return.
	 */
	public static UsingKeysDialog usingKeysDialog(KeyRequirement keyRequirement, IKeyManager keyManager, final CallbackBlock.P0 callback) {

		SimpleDialog.Builder builder = new SimpleDialog.Builder(UsingKeysDialog.class)
				.title(R.string.using_keys_dialog_title)
				.cancellable(true)
				.callback(new CallbackBlock.P2<SimpleDialog, Boolean>() {
					@Override public void call(SimpleDialog dialog, Boolean okVal) {

						if (okVal && callback != null) {
							callback.call();
						}
					}
				});

		// Keys the required expression would use. A spend token counts only if its id appears
		// here.
		KeyExpressionEvaluationResult evaluationResult = keyManager
				.testExpression(keyRequirement.getRequiredKeyExpression());
		KeyExpression expression = KeyExpression.expressionWithString(keyRequirement.getSpendKeyExpression());

		boolean showableKeyFound = false;
		List<KeyExpressionKeyValue> values = new ArrayList<KeyExpressionKeyValue>();

		for (KeyExpressionToken token : expression.getTokens()) {

			if (token instanceof KeyExpressionKeyValue &&
					keyManager.usagesLeftForKeyWithId(((KeyExpressionKeyValue)token).getKeyId())>0 &&
					evaluationResult.getKeyUsageCounts().containsObject(((KeyExpressionKeyValue)token).getKeyId())) {
				values.add((KeyExpressionKeyValue)token);
			}
		}

		// A count of 0 marks a token that spends nothing. Any non-zero count, -1 included, makes
		// the dialog worth showing.
		for (int i = 0 ; i < values.size(); i++) {

			KeyExpressionKeyValue keyVal = values.get(i);

			if (keyVal.getCount() != 0) {
				showableKeyFound = true;
				break;
			}
		}

		UsingKeysDialog dialog = null;

		if (showableKeyFound) {
			// The cast holds because the builder was given UsingKeysDialog.class.
			dialog = (UsingKeysDialog)builder.build();
			dialog.mKeyManager = keyManager;
			dialog.mKeyRequirement = keyRequirement;
		}

		return dialog;
	}

	@Override
	public void updateTexts() {

		// Must run before super.updateTexts so that setupText renders the freshly built mText.
		// mTextRes stays 0 from the builder, so mText is the text used.
		createTexts();

		super.updateTexts();
	}

	private void createTexts() {

		String keysLeftFormat = getString(R.string.using_keys_dialog_keys_left_format);
		List<String> lines = new ArrayList<String>();

		KeyExpressionEvaluationResult evaluationResult = mKeyManager
				.testExpression(mKeyRequirement.getRequiredKeyExpression());
		KeyExpression expression = KeyExpression.expressionWithString(mKeyRequirement.getSpendKeyExpression());

		List<KeyExpressionKeyValue> keyValues = new ArrayList<KeyExpressionKeyValue>();

		for (KeyExpressionToken token : expression.getTokens()) {

			if (token instanceof KeyExpressionKeyValue) {
				keyValues.add((KeyExpressionKeyValue)token);
			}
		}

		for (int i = 0; i < keyValues.size(); i++) {

			KeyExpressionKeyValue value = keyValues.get(i);

			Key key = mKeyRequirement.getRequiredKeys().get(value.getKeyId());

			int draw = 0, keysLeft = 0;

			// A key with infinite usages shows as "1 x" and passes the keysLeft check.
			if (mKeyManager.hasKeyInfiniteUsages(value.getKeyId())) {
				draw = keysLeft = 1;
			}

			else {
				keysLeft = mKeyManager.usagesLeftForKeyWithId(value.getKeyId());
				// A count of -1 or one above the remaining uses draws everything left. For
				// example, count 3 with 2 left gives 2, -1 with 5 left gives 5, and 1 with 5 left
				// gives 1.
				draw = (value.getCount() == -1 || value.getCount() > keysLeft) ? keysLeft : value.getCount();
			}


			// Same filter as the factory, so the listed lines match the keys that made the dialog
			// appear.
			if (keysLeft > 0 && value.getCount() != 0 && evaluationResult.getKeyUsageCounts().containsObject(value.getKeyId())) {

				// Produces, for example, "2 x <i>Name</i> " followed by the keys-left format
				// filled with keysLeft. setupText later parses this HTML.
				String text = draw + " x <i>"
						+ key.getName() + "</i> "
						+ String.format(keysLeftFormat, keysLeft);

				lines.add(text);
			}
		}

		String text = "";

		// Lines are joined with a blank line between each pair and none after the last. With no
		// lines the text is an empty string, which setupText still shows because mText is
		// non-null.
		for (int i = 0; i < lines.size(); i++) {
			text += lines.get(i);

			if (i != lines.size()-1) {
				text += "<br/><br/>";
			}
		}

		mText = text;

	}

}
