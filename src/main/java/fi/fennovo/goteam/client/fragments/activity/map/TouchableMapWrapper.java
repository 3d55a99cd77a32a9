/*
 * A FrameLayout that overrides touch dispatch: every MotionEvent goes first to the optional
 * CallbackBlock listener and then through the normal dispatch, whose return value is passed on
 * unchanged.
 */
package fi.fennovo.goteam.client.fragments.activity.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import fi.fennovo.goteam.client.protocols.CallbackBlock;

/**
 * Container of the map fragment that reports every touch on the map to its listener before the
 * map itself handles it.
 */
public class TouchableMapWrapper extends FrameLayout {

    /**
     * Null until setTouchListener; a null listener turns the forwarding off.
     */
    private CallbackBlock<MotionEvent> mTouchListener = null;

    public TouchableMapWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchListener(CallbackBlock<MotionEvent> listener) {
        mTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Seen here, the touch reaches the listener even when the map consumes it.
        if(mTouchListener != null) {
            mTouchListener.call(event);
        }
        return super.dispatchTouchEvent(event);
    }
}
