/*
 * An EditText that paints a background and an optional src drawable behind its text, tinting the
 * background from a LayerColorFilter per layer. getRes reads the two drawables from XML
 * attributes, and init sizes one filter slot for each of their layers. setFilter assigns a themed
 * color to a slot, and onDraw uses slot 0 for the background's normal or disabled tint, leaving
 * the foreground untinted.
 */
package fi.fennovo.goteam.client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

import fi.fennovo.goteam.client.models.backend.Theme_DEPRECATED;
import fi.fennovo.goteam.client.utilities.LayerColorFilter;

public class GraphicEdit extends EditText {

    private Drawable mBg = null, mFg = null;
    private LayerColorFilter[] mLayers;

    private Rect mRect = new Rect();

    public GraphicEdit(Context context) {
        super(context);
        init();
    }

    public GraphicEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        getRes(context, attrs);
        init();
    }

    public GraphicEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getRes(context, attrs);
        init();
    }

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
        }
    }

    private void init() {
        // Unlike GraphicButton there is no minimum of one slot: a background alone gives 1, and
        // neither drawable gives an empty array. Whenever mBg is set, though, slot 0 exists for
        // onDraw.
        int count = GraphicButton.countLayers(mFg) + GraphicButton.countLayers(mBg);
        mLayers = new LayerColorFilter[count];
        for (int i = 0; i < mLayers.length; i++) {
            mLayers[i] = new LayerColorFilter();
        }
    }

    /**
     * The touched color is cleared because this view never draws a pressed state.
     */
    public void setFilter(int layer, Theme_DEPRECATED theme, int colorIndex) {
        int color = theme.getColor(colorIndex);
        mLayers[layer].setNormal(color);
        mLayers[layer].setTouched(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getDrawingRect(mRect);

        if (mBg != null) {
            mBg.setBounds(mRect);
            if (isEnabled()) {
                // Enabled always means the normal filter; this view keeps no pressed state.
                mBg.setColorFilter(mLayers[0].getNormal());
            } else {
                mBg.setColorFilter(mLayers[0].getDisabled());
            }

            mBg.draw(canvas);
        }

        if (mFg != null) {
            mFg.setBounds(mRect);
            // The foreground's filter is cleared on each draw, so it is always shown in its own
            // colors.
            mFg.setColorFilter(null);

            mFg.draw(canvas);
        }

        super.onDraw(canvas);
    }
}
