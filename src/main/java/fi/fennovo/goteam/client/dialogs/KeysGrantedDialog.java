/*
 * Builds a congratulation dialog that lists the keys gained from a key-change event as HTML text,
 * one italic line per key id. Each line shows a count and either an unlimited-use label or the
 * usages now left. The text is rebuilt on each updateTexts from the event and the key manager,
 * both of which the factory sets after building.
 */
package fi.fennovo.goteam.client.dialogs;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.events.KeysChangedEvent;
import fi.fennovo.goteam.client.keys.IKeyManager;

import java.util.ArrayList;
import java.util.List;

public class KeysGrantedDialog extends SimpleDialog {
    private KeysChangedEvent mEvent = null;
    private IKeyManager mKeyManager = null;

    public static KeysGrantedDialog keysGrantedDialog(
            KeysChangedEvent event,
            IKeyManager keyManager
    ) {
        Builder builder = new Builder(KeysGrantedDialog.class)
                .title(R.string.general_congratulations);
        KeysGrantedDialog dialog = (KeysGrantedDialog) builder.build();
        dialog.mEvent = event;
        dialog.mKeyManager = keyManager;
        return dialog;
    }

    @Override
    public void updateTexts() {
        // Rebuilds mText first so that the base update works with current counts and strings.
        createTexts();
        super.updateTexts();
    }

    private void createTexts() {
        List<String> lines = new ArrayList<>();
        for (Long keyId : mEvent.getGotKeysCounts().objectSet()) {
            int count = mEvent.getGotKeysCounts().countOfObject(keyId);
            // Keys with unlimited use are always listed with count 1, whatever the event counted.
            if (mKeyManager.hasKeyInfiniteUsages(keyId))
                count = 1;

            String line = "<i>" + count + " x " + mEvent.getGotKeys().get(keyId).getName();
            if (mKeyManager.hasKeyInfiniteUsages(keyId))
                line += " " + this.getString(R.string.keys_granted_dialog_unlimited_use);
            else
                line += " (" + this.getString(R.string.keys_granted_dialog_you_have_now)
                        + " " + mKeyManager.usagesLeftForKeyWithId(keyId) + ")";
            line += "</i>";
            lines.add(line);
        }

        String html = getString(R.string.keys_granted_dialog_header) + "<br/><br/>";
        for (int i = 0; i < lines.size(); i++) {
            html += lines.get(i);
            // Lines are separated by breaks, with none after the last line.
            if (i != lines.size() - 1)
                html += "<br/>";
        }

        if (mEvent.getDescription() != null && mEvent.getDescription().length() > 0) {
            // Newlines become breaks because the text is assembled as HTML.
            String description = mEvent.getDescription().replace("\n", "<br/>");
            html += "<br/><br/>" + description;
        }

        mText = html;
    }
}
