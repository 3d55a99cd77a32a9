/*
 * Button that replaces its typeface with the one from Helpers.getTAZTypeface for the current
 * style, and upper-cases plain String text. Each constructor runs init after the superclass setup.
 */
package fi.fennovo.goteam.client.views.text;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import fi.fennovo.goteam.client.Helpers;

public class TAZFontButton extends Button {

	public TAZFontButton(Context context) {
		super(context);
		init();
	}

    public TAZFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TAZFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        if(!isInEditMode()) {
            this.setTypeface(Helpers.getTAZTypeface(getTypeface().getStyle()));
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style)
    {
        // The passed typeface is ignored; only the style picks the replacement.
        super.setTypeface(Helpers.getTAZTypeface(style));
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
    	// Only String instances are upper-cased, using the default locale; other CharSequence
    	// types, such as spanned text, pass through unchanged.
    	if(text != null && text instanceof String)
    		text = ((String)text).toUpperCase();
    	super.setText(text, type);
    }
}
