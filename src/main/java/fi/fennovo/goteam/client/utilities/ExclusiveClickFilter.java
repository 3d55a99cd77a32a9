package fi.fennovo.goteam.client.utilities;

import android.view.MotionEvent;
import android.view.View;

/**
 * ExclusiveClickFilter filters out all touch events after the first one until time
 * expires where the first one passes.
 * 
 * Furthermore events are not allowed to be routed between Views while a click sequence
 * is already being processed. Only after the last OnTouch.OnAction.UP event corresponding
 * to the previous OnTouch.OnAction.DOWN event can another View receive OnTouch.OnAction.DOWN
 * event.
 */
public class ExclusiveClickFilter implements View.OnTouchListener {
	/* exclusion time for click events in nanoseconds */
	private final long mExclusionTimeNanos;
	/**
	 * Starts at zero and is set only when an accepted click's UP lands inside its view.
	 */
	private long mPreviousClickTime;
	/* view that we are currently processing OnTouch.OnActions for */
	private View mViewBeingTouched;

	public ExclusiveClickFilter(double exclusionTimeSeconds) {
		// Example: 0.5 seconds gives 500,000,000 nanoseconds.
		mExclusionTimeNanos = (long) (1000000000d * exclusionTimeSeconds);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean pass = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning true consumes the DOWN, so a second view cannot start a press while the
			// first view's sequence is still open.
			if (mViewBeingTouched == null) {
				mViewBeingTouched = view;
			} else {
				/*
				 * some other view is already being processed and we cannot yet
				 * pass this
				 */
				pass = true;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			// Releases the lock so the next DOWN on any view is accepted.
			mViewBeingTouched = null;
			break;

		case MotionEvent.ACTION_UP:
			if (mViewBeingTouched != null) {
				// Rewriting UP to CANCEL while still returning false lets the view end its press
				// without performing a click.
				if ((System.nanoTime() - mPreviousClickTime < mExclusionTimeNanos)
						|| view != mViewBeingTouched) {
					/* cancel event */
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
				/* this is the view that is being processed */
				if (view == mViewBeingTouched) {
					// Released before the time check, so a cancelled UP also frees the lock.
					mViewBeingTouched = null;
					if (isEventInsideView(event, view)
							&& event.getAction() != MotionEvent.ACTION_CANCEL) {
						/*
						 * this event is not canceled and is inside the view,
						 * update time
						 */
						mPreviousClickTime = System.nanoTime();
					}
				}
			}
			break;

		default:
			break;
		}

		return pass;
	}

	/**
	 * Checks if the given event is inside View's bounds.
	 * 
	 * @param event
	 * @param view
	 * @return true if event is inside View's bounds
	 */
	private boolean isEventInsideView(MotionEvent event, View view) {
		return event.getX() >= 0 && event.getY() >= 0
				&& event.getX() < view.getWidth() && event.getY() < view.getHeight();
	}
}
