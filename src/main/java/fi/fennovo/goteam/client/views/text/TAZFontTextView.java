/*
 * TextView that, once the superclass is set up, replaces its typeface with the one
 * Helpers.getTAZTypeface returns for the current style.
 */
package fi.fennovo.goteam.client.views.text;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import fi.fennovo.goteam.client.Helpers;

public class TAZFontTextView extends TextView {

	public TAZFontTextView(Context context) {
		super(context);
		init();
	}

    public TAZFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TAZFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        // Skipped in the layout editor preview, where isInEditMode is true.
        if(!isInEditMode()) {
            // Calls the one-argument setTypeface, which this class does not override.
            setTypeface(Helpers.getTAZTypeface(getTypeface().getStyle()));
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style)
    {
        // The given typeface is ignored; only its style is used.
        super.setTypeface(Helpers.getTAZTypeface(style));
    }
}
