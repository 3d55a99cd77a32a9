/*
 * An ImageButton that tints its background by state and overlays a translucent color on its image
 * while pressed. setFilter derives three filters from one color: normal, a slightly brightened
 * pressed variant and a fixed grey disabled one. onTouchEvent keeps a pressed flag from the touch
 * position, and onDraw picks filters from that flag and isEnabled().
 */
package fi.fennovo.goteam.client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class GraphicImage extends ImageButton implements Colorable {

    /**
     * mTouchFilter is a fixed translucent overlay. The other three stay null until setFilter runs,
     * which the single-argument constructor does not call.
     */
    private PorterDuffColorFilter mFilter = null, mTouchFilter, mBackTouchFilter, mDisabledFilter;
    private int mDisabledColor = Color.argb(255, 201, 201, 201);
    private Rect mRect = new Rect();
    private boolean mIsTouched = false;

    public GraphicImage(Context context) {
        super(context);

        mTouchFilter = new PorterDuffColorFilter(Color.argb(64, 128, 128, 192), PorterDuff.Mode.SRC_ATOP);
        // With no pressed variant set, the pressed background falls back to mTouchFilter.
        mBackTouchFilter = null;
    }

    public GraphicImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchFilter = new PorterDuffColorFilter(Color.argb(64, 128, 128, 192), PorterDuff.Mode.SRC_ATOP);
        // Opaque white as the starting tint.
        setFilter(0xffffffff);
    }

    public GraphicImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchFilter = new PorterDuffColorFilter(Color.argb(64, 128, 128, 192), PorterDuff.Mode.SRC_ATOP);
        setFilter(0xffffffff);
    }

    @Override
    public void setFilter(int color) {
        mFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // Brightens red and green by 10% and blue by 20%, clamped at 255, keeping the alpha. For
        // example, (100, 100, 100) becomes (110, 110, 120), and a red of 240 gives 264, clamped to
        // 255.
        int nColor = Color.argb(Color.alpha(color),
                (int) (Math.min(Color.red(color) * 1.1f, 255)),
                (int) (Math.min(Color.green(color) * 1.1f, 255)),
                (int) (Math.min(Color.blue(color) * 1.2f, 255)));
        mBackTouchFilter = new PorterDuffColorFilter(nColor, PorterDuff.Mode.SRC_ATOP);
        mDisabledFilter = new PorterDuffColorFilter(mDisabledColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable bg = getBackground(), fg = getDrawable();

        if (bg != null) {
            // Drawables can be shared between views, so each is locked while its filter is set and
            // it is drawn.
            synchronized (bg) {
                if (isEnabled()) {
                    bg.setColorFilter((mIsTouched) ? (mBackTouchFilter != null)
                            ? mBackTouchFilter : mTouchFilter : mFilter);
                } else {
                    bg.setColorFilter(mDisabledFilter);
                }
                bg.draw(canvas);
            }
        }

        if (fg != null) {
            synchronized (fg) {
                // The image is tinted only while pressed. super.onDraw draws it, so that call is
                // skipped entirely when there is no drawable.
                fg.setColorFilter((mIsTouched) ? mTouchFilter : null);
                super.onDraw(canvas);
            }
        }

    }

    /**
     * Tarkistetaan onko ViewGroupin rectin sisällä.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final boolean old = mIsTouched;
        boolean set = old;

        // DOWN and MOVE re-test the point against the visible rect, so dragging off the button
        // removes the pressed look before release.
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                set = false;
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                getLocalVisibleRect(mRect);
                set = mRect.contains((int) event.getX(), (int) event.getY());
        }

        if (old != set) {
            mIsTouched = set;
            postInvalidate();
        }

        // Returns the superclass result so normal click handling continues.
        return super.onTouchEvent(event);
    }
}
