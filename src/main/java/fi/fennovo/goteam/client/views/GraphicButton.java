/*
 * A text button that draws its own background and foreground drawables, tinted per layer by
 * LayerColorFilter objects. Slot 0 of the filter array is the background, and slots 1 and up are
 * the foreground or its LayerDrawable sublayers. Slot 0 also supplies the text color unless a
 * constant one is set. onTouchEvent tracks whether the finger is inside the view, and onDraw picks
 * normal, touched or disabled filters from that flag and isEnabled(). The background and
 * foreground come from the XML background and src attributes, or from setBackground and
 * setDrawable.
 */
package fi.fennovo.goteam.client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import fi.fennovo.goteam.client.models.backend.Theme_DEPRECATED;
import fi.fennovo.goteam.client.utilities.LayerColorFilter;
import fi.fennovo.goteam.client.views.text.TAZFontButton;

public class GraphicButton extends TAZFontButton {

    private Drawable mBg = null, mFg = null;
    /**
     * Sized by init; indices passed to setFilter must stay below its length.
     */
    private LayerColorFilter[] mLayers;
    private boolean mIsFgLayered = false;
    /**
     * When non-null, overrides the slot-0 text color in both enabled and disabled states.
     */
    private Integer mConstantTextColor = null;

    private Rect mRect = new Rect();
    /**
     * True while a DOWN or MOVE lands inside the visible rect; cleared on UP, CANCEL or OUTSIDE.
     */
    private boolean mIsTouched = false;

    public GraphicButton(Context context) {
        super(context);
        init();
    }

    public GraphicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        getRes(context, attrs);
        init();
    }

    public GraphicButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getRes(context, attrs);
        init();
    }

    public static int countLayers(Drawable d) {
        // A LayerDrawable counts its layers, any other drawable 1, and null 0.
        return (d instanceof LayerDrawable) ? ((LayerDrawable)d).getNumberOfLayers() : (d != null) ? 1 : 0;
    }

    private void init() {
        // One filter per background and foreground layer, with slot 0 kept even without a
        // background; e.g. a background plus a 3-layer foreground gives 4 slots. Rebuilding
        // discards colors set earlier.
        int count = countLayers(mFg) + Math.max(1, countLayers(mBg));
        mLayers = new LayerColorFilter[count];
        for (int i = 0; i < mLayers.length; i++) {
            mLayers[i] = new LayerColorFilter();
        }
    }

    /**
     * Only resource IDs are read, so a background or src given as a literal color value (ID 0) is
     * ignored.
     */
    private void getRes(Context context, AttributeSet attrs) {
        TypedArray style = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.background,
                android.R.attr.src,
        });
        int bg = style.getResourceId(0, 0);
        int fg = style.getResourceId(1, 0);
        style.recycle();
        if (bg != 0) {
            mBg = context.getResources().getDrawable(bg);
        }
        if (fg != 0) {
            mFg = context.getResources().getDrawable(fg);
            mIsFgLayered = mFg instanceof LayerDrawable;
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Tracking mBg keeps onDraw in step with code-set backgrounds. The filter array is not
        // resized here.
        super.setBackgroundDrawable(background);
        mBg = background;
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        mBg = background;
    }

    /**
     * Layer 0 is the background; 1 and up are the foreground layers. Changing slot 0 refreshes the
     * text color, since it derives from that slot.
     */
    public void setFilter(int layer, Theme_DEPRECATED theme, int colorIndex) {
        int color = theme.getColor(colorIndex);
        mLayers[layer].setNormalTouch(color);
        if (layer == 0) {
            setTextColor();
        }
    }

    public void setFilter(int layer, int color) {
        mLayers[layer].setNormalTouch(color);
        if (layer == 0) {
            setTextColor();
        }
    }

    public void setConstantTextColor(Integer color) {
        mConstantTextColor = color;
        setTextColor();
    }

    public void setDrawable(int resId) {
        Drawable newRes = getContext().getResources().getDrawable(resId);
        Drawable oldRes = mFg;
        mFg = newRes;
        mIsFgLayered = mFg instanceof LayerDrawable;
        // The filters are rebuilt only when the layer count differs, so tints survive a swap
        // between drawables of the same shape. postInvalidate makes the redraw work from any
        // thread.
        if (countLayers(oldRes) != countLayers(newRes)) {
            init();
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getDrawingRect(mRect);

        // The background's filter is chosen by state: disabled uses slot 0's disabled filter,
        // otherwise the touched or normal one.
        if (mBg != null) {
            mBg.setBounds(mRect);
            if (isEnabled()) {
                mBg.setColorFilter((mIsTouched) ? mLayers[0].getTouched() : mLayers[0].getNormal());
            } else {
                mBg.setColorFilter(mLayers[0].getDisabled());
            }

            mBg.draw(canvas);
        }

        if (mFg != null) {
            mFg.setBounds(mRect);
            // A single foreground only gets slot 1's touched filter while pressed and is drawn
            // untinted otherwise. Each sublayer i of a layered foreground uses slot i+1 in both
            // states.
            if (!mIsFgLayered) {
                mFg.setColorFilter((mIsTouched) ? mLayers[1].getTouched() : null);
                mFg.draw(canvas);
            } else {
                LayerDrawable layers = (LayerDrawable) mFg;
                int layerCount = layers.getNumberOfLayers();
                for (int i = 0; i < layerCount; i++) {
                    Drawable drawable = layers.getDrawable(i);
                    drawable.setColorFilter((mIsTouched) ? mLayers[i+1].getTouched() : mLayers[i+1].getNormal());
                    drawable.draw(canvas);
                }
            }
        }

        // Called last so the button text paints over the custom graphics.
        super.onDraw(canvas);
    }

    /**
     * Tarkistetaan onko ViewGroupin rectin sisällä.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final boolean old = mIsTouched;
        boolean set = old;

        // DOWN and MOVE re-test the point against the visible rect, so dragging out of the button
        // drops the pressed tint before release.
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

        // Redraws only when the pressed flag actually changes.
        if (old != set) {
            mIsTouched = set;
            postInvalidate();
        }

        // Returns the superclass result so click and press handling still run.
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Refreshes the text color so it switches between slot 0's normal and disabled colors.
        super.setEnabled(enabled);
        setTextColor();
    }

    private void setTextColor() {
        if (mConstantTextColor != null) {
            setTextColor(mConstantTextColor);
        } else {
            setTextColor(isEnabled() ? mLayers[0].getNormalColor() : mLayers[0].getDisabledColor());
        }
    }
}
