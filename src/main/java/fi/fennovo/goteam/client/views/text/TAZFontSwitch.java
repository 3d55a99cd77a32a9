/*
 * Switch from de.ankri.views whose constructors each end by replacing the typeface with the one
 * Helpers.getTAZTypeface returns for the current style.
 */
package fi.fennovo.goteam.client.views.text;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import de.ankri.views.Switch;

import fi.fennovo.goteam.client.Helpers;

public class TAZFontSwitch extends Switch {
    public TAZFontSwitch(Context context) {
        super(context);
        init();
    }

    public TAZFontSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TAZFontSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Skipped when isInEditMode is true, as in the layout editor preview.
        if(!isInEditMode()) {
            this.setTypeface(Helpers.getTAZTypeface(getTypeface().getStyle()));
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style)
    {
        // The typeface argument is dropped; its style alone decides what Helpers supplies.
        super.setTypeface(Helpers.getTAZTypeface(style));
    }
}
