package fi.fennovo.goteam.client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import fi.fennovo.goteam.client.R;

/**
 * Draws a pie wedge behind the TextView's text, and swallows every touch on it.
 */
public class PieBar extends TextView {
	
	/* Paint to draw the big arcs */
	private Paint mPaint = new Paint();
	
	/* Paint to draw the background */
	private Paint mBgPaint  = new Paint();
	
	/* Cache the rect Canvas uses */
	private Rect mRect = new Rect();
	
	
	/* The rect around the arcs */
	private RectF mRectF = new  RectF();
	
	/* Ratio from 0 to 1. 0 means empty pie, 1 means full */
	private float mRatio = 0.7f;
	
	public PieBar(Context context) {
		super(context);
		init();	
	}
	
	public PieBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PieBar(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		init();
	}
	
	private void init() {
		mPaint.setColor(getResources().getColor(R.color.green_color));
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setAntiAlias(true);
		
		mBgPaint.setColor(Color.WHITE);
		mBgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mBgPaint.setAntiAlias(true);
		
		/* Capture all touches */
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so none passes through to views underneath.
				return true;
			}
		});
	}

	@Override 
	protected void onDraw(Canvas canvas) {
		// The oval fills the whole drawing rect, so a view that isn't square draws an ellipse. The
		// arc starts at 270 degrees (12 o'clock) and sweeps clockwise mRatio * 360; for example,
		// 0.25 sweeps 90 degrees, to 3 o'clock.
		getDrawingRect(mRect);
		mRectF.set(mRect);
		/* Draw background */
		canvas.drawOval(mRectF, mBgPaint);
		/* Draw actual arc */
		canvas.drawArc(mRectF, 270.0f, mRatio * 360.0f, true, mPaint);
		// The text is drawn last, so it sits on top of the pie.
		super.onDraw(canvas);
	}

	/**
	 * The ratio is not clamped. postInvalidate lets any thread call this.
	 */
	public void setRatio(float ratio) {
		mRatio = ratio;
		postInvalidate();
	}
}
