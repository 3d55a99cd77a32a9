/*
 * Hides the soft keyboard when a press on the host view lands outside all of the given target
 * views. The constructor installs itself as the host's touch listener. onTouch tests each DOWN
 * event against the targets' on-screen rectangles, then forwards every event to an optional
 * secondary listener.
 */
package fi.fennovo.goteam.client.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethodCloser implements View.OnTouchListener {

    private View.OnTouchListener mListener = null;
    private Rect mRect = new Rect();
    private View[] mTargets;

    /**
     * Ruudun touch-alueesta suljetaan inputmethod, jos moodaus tapahtuu "sen ulkopuolella"
     */
    public InputMethodCloser(View host, View... targets) {
        mTargets = targets;
        // Replaces any touch listener already set on the host; use setOnTouchListener here to
        // chain another one.
        host.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean doClose = true;
            for (View view: mTargets) {
                // Compares screen coordinates: the global rect against getRawX and getRawY. Only
                // DOWN events are checked, so a drag that ends outside does not close the
                // keyboard.
                view.getGlobalVisibleRect(mRect);
                if (mRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    doClose = false;
                }
            }
            if (doClose) {
                closeInput(v);
            }
        }
        // handled stays false, so the result is the secondary listener's answer, or false without
        // one.
        return (mListener != null && mListener.onTouch(v, event)) ? true : handled;
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
        mListener = listener;
    }

    /**
     * Hides whatever soft input is attached to the window of the given view.
     */
    public static void closeInput(View v) {
        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
