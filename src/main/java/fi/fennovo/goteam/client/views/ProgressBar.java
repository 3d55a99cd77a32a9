/*
 * Draws an image as a fill that rises from the bottom of the background's bounds, with the filled
 * height set by a ratio from 0 to 1, and can blink that fill in a highlight color. setHeight
 * stores the ratio and schedules a redraw, and onDraw recomputes the image bounds from the
 * background bounds on every frame. blinkProgress posts a Runnable on the view's Handler that
 * reposts itself, toggling a color filter on and off until its count runs out; while the view is
 * detached nothing is scheduled.
 */
package fi.fennovo.goteam.client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import fi.fennovo.goteam.client.R;

public class ProgressBar extends ImageView {
	
	/**
	 * Delay in milliseconds before the first toggle and between each later toggle.
	 */
	private static final int PROGRESS_BLINK_INTERVAL = 500;
	
	/* Cache the rect Canvas uses */
	private Rect mRect = new Rect();
	
	/* Ratio from 0 to 1. 0 means empty bar, 1 means full */
	private float mRatio = 1.0f;
	
	/**
	 * The pending blink task, kept so a new blinkProgress call can cancel the old one; set back to
	 * null once the toggle count is reached.
	 */
	private Runnable mBlinkRunnable = null;
	
	private int mTotalBlinkTimes = 0;
	/**
	 * mTotalBlinkTimes counts toggles, not blinks, and mBlinkTimes counts toggles done so far; an
	 * even count means the next toggle turns the filter on.
	 */
	private int mBlinkTimes = 0;
	
	public ProgressBar(Context context) {
		super(context);	
	}
	
	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		getRes(context, attrs);
	}
	
	public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		getRes(context, attrs);
	}
	
	private void getRes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, 
			new int[] { android.R.attr.background, android.R.attr.src });
		a.recycle();
		
		/* Set fixed ratio for editor */
		if(isInEditMode()) {
			mRatio = 0.7f;
		}
	}

	@Override 
	protected void onDraw(Canvas canvas) {
		// Example with bounds top 0 and height 100 at ratio 0.7: newHeight is 70, so the image
		// gets the rect from 30 to 100 and fills the lower 70 percent.
		getBackground().copyBounds(mRect);
		int height = mRect.height();
		float newHeight = height * mRatio;
		mRect.set(mRect.left, (int)(height - newHeight), mRect.right, height);
		getDrawable().setBounds(mRect);
		super.onDraw(canvas);
	}

	public void setHeight(float ratio) {
		mRatio = ratio;
		postInvalidate();
	}
	
	public void blinkProgress(int blinkTimes) {
		// Each blink is one on and one off toggle; for example 3 blinks give 6 toggles (on, off,
		// on, off, on, off), so the filter always ends cleared.
		mTotalBlinkTimes = blinkTimes * 2;
		mBlinkTimes = 0;
		
		// Without a Handler the call only resets the counters and schedules nothing.
		if(isAttached()) {
			if(mBlinkRunnable != null) {
				getHandler().removeCallbacks(mBlinkRunnable);
			}
			
			mBlinkRunnable = new Runnable() {
				@Override
				public void run() {
					// The view can detach between posts; the task then stops without rescheduling
					// and leaves the filter as it is.
					if(!isAttached()) {
						return;
					}
					
					if(mBlinkTimes % 2 == 0) {
						getDrawable().setColorFilter(getContext().getResources().getColor(R.color.yellow_color), PorterDuff.Mode.SRC_ATOP);
					} else {
						getDrawable().clearColorFilter();
					}
					++mBlinkTimes;
					if(mBlinkTimes >= mTotalBlinkTimes) {
						getHandler().removeCallbacks(mBlinkRunnable);
						mBlinkRunnable = null;
					} else {
						getHandler().postDelayed(mBlinkRunnable, PROGRESS_BLINK_INTERVAL);
					}
				}
			};
			
			getHandler().postDelayed(mBlinkRunnable, PROGRESS_BLINK_INTERVAL);
		}
	}
	
	private boolean isAttached() {
		return getHandler() != null;
	}
}
