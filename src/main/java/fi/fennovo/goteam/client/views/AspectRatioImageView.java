/*
 * An ImageView whose measured size follows the drawable's own aspect ratio, fitted to the width it
 * is offered.
 */
package fi.fennovo.goteam.client.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Caps enlargement at twice the intrinsic size; shrinking has no lower limit.
     */
    private final float MAX_SCALE_UP = 2;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();

        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int containerWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Only the width spec is used, and height follows from the same scale. For example, a
            // 100x50 drawable in a 300-wide container gets min(3, 2) = 2, giving 200x100. In a
            // 50-wide container it gets 0.5, giving 50x25.
            float widthScale = Math.min(((float) containerWidth) / drawable.getIntrinsicWidth(), MAX_SCALE_UP);
            int height = (int) (drawable.getIntrinsicHeight() * widthScale);
            int width = (int) (drawable.getIntrinsicWidth() * widthScale);
            setMeasuredDimension(width, height);
        }
    }
}
