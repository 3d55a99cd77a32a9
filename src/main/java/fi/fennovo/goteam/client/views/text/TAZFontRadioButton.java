/*
 * RadioButton that keeps the style chosen during superclass setup but replaces the typeface with
 * the one Helpers.getTAZTypeface returns for that style.
 */
package fi.fennovo.goteam.client.views.text;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import fi.fennovo.goteam.client.Helpers;

public class TAZFontRadioButton extends RadioButton {

	public TAZFontRadioButton(Context context) {
		super(context);
		init();
	}

    public TAZFontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TAZFontRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        // The preview in the layout editor reports isInEditMode as true, so the swap is skipped
        // there.
        if(!isInEditMode()) {
            setTypeface(Helpers.getTAZTypeface(getTypeface().getStyle()));
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style)
    {
        // Only the style argument is used; the passed typeface never reaches the superclass.
        super.setTypeface(Helpers.getTAZTypeface(style));
    }
}
