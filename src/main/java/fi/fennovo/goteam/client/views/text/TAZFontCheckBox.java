/*
 * CheckBox whose constructors each finish by swapping the typeface for the one
 * Helpers.getTAZTypeface returns for the style already set up by the superclass.
 */
package fi.fennovo.goteam.client.views.text;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import fi.fennovo.goteam.client.Helpers;

public class TAZFontCheckBox extends CheckBox {

	public TAZFontCheckBox(Context context) {
		super(context);
		init();
	}

    public TAZFontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TAZFontCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        // Skipped in the layout editor preview, where isInEditMode is true.
        if(!isInEditMode()) {
            setTypeface(Helpers.getTAZTypeface(getTypeface().getStyle()));
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style)
    {
        // Drops the given typeface and keeps only its style to choose the replacement.
        super.setTypeface(Helpers.getTAZTypeface(style));
    }
}
