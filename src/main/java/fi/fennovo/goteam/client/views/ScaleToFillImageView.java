package fi.fennovo.goteam.client.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that measures itself to fit the available space while keeping
 * the aspect ratio of its Drawable.
 */
public class ScaleToFillImageView extends ImageView {
	public ScaleToFillImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScaleToFillImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScaleToFillImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// With no drawable, the default ImageView measurement is used.
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int vdwidth = View.MeasureSpec.getSize(widthMeasureSpec);
			int vdheight = View.MeasureSpec.getSize(heightMeasureSpec);
			int dwidth = d.getIntrinsicWidth();
			int dheight = d.getIntrinsicHeight();
			
			// Sizes are read from the specs; an unspecified height follows the width.
			float viewAspectRatio = (float)vdwidth / vdheight;
			float drawableAspectRatio = (float)dwidth / dheight;
			
			// The result fits inside the given box. For a 400x300 view (1.33) and a 200x100
			// drawable (2.0), the result is 400x200. For a 100x200 drawable (0.5), it is 150x300.
			if(viewAspectRatio < drawableAspectRatio
					|| View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
				int newHeight = Math.round((float)vdwidth / drawableAspectRatio);
				setMeasuredDimension(vdwidth, newHeight);
			} else {
				int newWidth = Math.round((float)vdheight * drawableAspectRatio);
				setMeasuredDimension(newWidth, vdheight);
			}
		}
	}
}
