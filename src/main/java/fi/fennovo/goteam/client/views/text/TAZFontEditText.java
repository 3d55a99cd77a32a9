/*
 * EditText that, after each constructor's superclass setup, replaces its typeface with the one
 * Helpers.getTAZTypeface gives for the current style.
 */
package fi.fennovo.goteam.client.views.text;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import fi.fennovo.goteam.client.Helpers;

public class TAZFontEditText extends EditText {

	public TAZFontEditText(Context context) {
		super(context);
		init();
	}

    public TAZFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TAZFontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        // Not run in the layout editor preview, where isInEditMode returns true.
        if(!isInEditMode()) {
            setTypeface(Helpers.getTAZTypeface(getTypeface().getStyle()));
        }
    }


    @Override
    public void setTypeface(Typeface tf, int style)
    {
        // Any typeface passed here is discarded; the style alone selects what Helpers returns.
        super.setTypeface(Helpers.getTAZTypeface(style));
    }
}
