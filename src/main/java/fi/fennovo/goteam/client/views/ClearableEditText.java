/*
 * An EditText that shows a clear icon at its right edge while it holds text; tapping that icon
 * empties the field. createClear snapshots the compound drawables the view was built with.
 * onTextChanged then toggles the right-hand slot between the clear icon and nothing through
 * showClear, which mLastShow keeps from repeating. onTouchEvent reads the same flag to decide
 * whether a touch lands on the icon.
 */
package fi.fennovo.goteam.client.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ClearableEditText extends EditText {

    private Drawable mClear = null;

    /**
     * Compound drawables captured at construction. Their left, top and bottom entries are restored
     * on every toggle, and the right one is replaced by the clear icon or nothing.
     */
    private Drawable[] mDrawables = null;
    /**
     * Whether the clear icon is currently set. It starts false, so construction with empty text
     * changes nothing.
     */
    private boolean mLastShow = false;

    public ClearableEditText(Context context) {
        super(context);
        createClear(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        createClear(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createClear(context);
    }

    private void createClear(Context context) {
        mDrawables = getCompoundDrawables();
        mClear = context.getResources().getDrawable(android.R.drawable.ic_notification_clear_all);
        showClear(getText() != null && getText().length() > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float x = event.getX();
        final int w = getMeasuredWidth();
        boolean result = true;

        // The hit zone is the rightmost strip as wide as the icon's intrinsic width. Every event
        // in it is consumed without reaching EditText, so the field is cleared on release and not
        // on press.
        if (mLastShow
                && (x < w && x >= w - mClear.getIntrinsicWidth())) {

            if (action == MotionEvent.ACTION_UP) {
                setText("");
            }
        } else {
            result = super.onTouchEvent(event);
        }

        return result;
    }

    /**
     * Should we show the clear button
     */
    private void showClear(boolean show) {
        // Guards calls made before createClear has captured the drawables.
        if (mDrawables == null) {
            return;
        }
        // Skips redundant resets; setting the compound drawables again on each keystroke would be
        // wasted work.
        if (mLastShow != show) {
            mLastShow = show;
            setCompoundDrawablesWithIntrinsicBounds(mDrawables[0],
                    mDrawables[1], (show ? mClear : null), mDrawables[3]);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Clearing the text through the icon comes back here with empty text, which hides the icon
        // again.
        showClear(text != null && !text.toString().isEmpty());
    }
}
