/*
 * Shows the no-connection message with the given button color and calls back when it closes.
 */
package fi.fennovo.goteam.client.dialogs;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.protocols.CallbackBlock;

public class NoConnectionDialog extends SimpleDialog {

    public static NoConnectionDialog dialog(final CallbackBlock.P0 callback, String buttonColor) {
        Builder builder = new Builder(NoConnectionDialog.class)
                .text(R.string.general_no_connection)
                .buttonColor(buttonColor)
                .callback(new CallbackBlock.P2<SimpleDialog, Boolean>() {
                    @Override
                    public void call(SimpleDialog dialog, Boolean result) {
                        if (callback != null)
                            callback.call();
                    }
                });
        NoConnectionDialog dialog = (NoConnectionDialog) builder.build();
        return dialog;
    }

}
