/*
 * Sizes the dialog window to the screen minus a fixed density-independent margin.
 */
package fi.fennovo.goteam.client.dialogs;

import android.app.Dialog;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;

public class FullScreenDialog extends BaseDialog {

    private static final int MARGIN_DP = 10;

    @Override
    protected void setupSize() {
        Dialog aDialog = getDialog();
        Window window = aDialog.getWindow();
        Resources resource = aDialog.getContext().getResources();
        DisplayMetrics metrics = resource.getDisplayMetrics();
        // Converts dp to pixels; at density 2.0, 10 dp becomes 20 px, so a 1080x1920 screen gives
        // a 1060x1900 window, with the margin subtracted once from each dimension.
        int margin = Math.round(
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        MARGIN_DP, resource.getDisplayMetrics()));
        window.setLayout(metrics.widthPixels - margin, metrics.heightPixels - margin);
    }
}
