/*
 * Keeps the color filters used to tint a layer drawable in its normal, touched and disabled
 * states, along with the plain normal and disabled colors. A new instance has no normal filter and
 * shares the static touched and disabled filters. setNormal swaps in a MULTIPLY filter of the
 * given color. setNormalTouch also replaces the touched filter with a MULTIPLY filter of a
 * brightened copy of that color.
 */
package fi.fennovo.goteam.client.utilities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * LayerColorFilter can be used to modify the look of a layer drawable. This provides
 * a convenient way of altering the look of a ListItem etc.
 */
public class LayerColorFilter {
	/**
	 * These static filters are shared by every instance that keeps its defaults.
	 */
	private static PorterDuffColorFilter sTouched = new PorterDuffColorFilter(
			Color.argb(64, 128, 128, 208), PorterDuff.Mode.SRC_ATOP);
	private static int sDisabledColor = Color.argb(255, 201, 201, 201);
	private static PorterDuffColorFilter sDisabled = new PorterDuffColorFilter(sDisabledColor, PorterDuff.Mode.MULTIPLY);

	/* colors valid for most layers */
	private PorterDuffColorFilter mNormal = null;
	private int mNormalColor = Color.LTGRAY;
	private PorterDuffColorFilter mTouched = sTouched;
	private int mDisabledColor = sDisabledColor;
	private PorterDuffColorFilter mDisabled = sDisabled;

	public LayerColorFilter() {
	}

	public LayerColorFilter(int normal) {
		this();
		setNormal(normal);
	}

	/**
	 * Returns null until one of the setNormal or setNormalTouch methods has run.
	 */
	public PorterDuffColorFilter getNormal() {
		return mNormal;
	}

	public void setNormal(int normal) {
		mNormalColor = normal;
		mNormal = new PorterDuffColorFilter(normal, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Leaves mNormalColor unchanged, so getNormalColor can disagree with this filter.
	 */
	public void setNormal(PorterDuffColorFilter normal) {
		mNormal = normal;
	}

	public int getNormalColor() {
		return mNormalColor;
	}

	/**
	 * Scales red and green by 1.08 and blue by 1.1, caps each at 255 and keeps alpha; red 200
	 * becomes 216, red 240 gives 259.2 and is capped to 255.
	 */
	public static int highlight(int color) {
		float highlightCoef = 1.08f;
		return Color
				.argb(Color.alpha(color), (int) Math.min(
						highlightCoef * Color.red(color), 255),
						(int) Math.min(highlightCoef * Color.green(color), 255),
						(int) Math.min(1.1f * Color.blue(color),
								255));
	}

	public void setNormalTouch(int color) {
		mNormalColor = color;
		mNormal = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
		mTouched = new PorterDuffColorFilter(highlight(color),
				PorterDuff.Mode.MULTIPLY);
	}

	public PorterDuffColorFilter getTouched() {
		return mTouched;
	}

	public void setTouched(PorterDuffColorFilter touched) {
		mTouched = touched;
	}

	public PorterDuffColorFilter getDisabled() {
		return mDisabled;
	}

	public void setDisabled(PorterDuffColorFilter disabled) {
		mDisabled = disabled;
	}

	public int getDisabledColor() {
		return mDisabledColor;
	}
}
