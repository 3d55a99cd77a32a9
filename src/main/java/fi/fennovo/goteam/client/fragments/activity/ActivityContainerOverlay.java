/*
 * Renders the in-activity overlay on top of the container content: points, play time, QR,
 * on-demand and map/compass buttons, a countdown bar and a pie countdown. onCreateView looks up
 * the views and wires button clicks to the QR scanner or to EventBus events. onResume registers
 * for events and starts a play-time loop that runs once per second, and onPause unregisters and
 * cancels the pending runnables. Timed work runs as runnables on the host handler that repost
 * themselves; each is stopped by removing its callback and nulling its field. Button visibility
 * requests are stored in flags and applied together by one delayed runnable, and rank and distance
 * are cached so an overlay menu opened later gets current values.
 */
package fi.fennovo.goteam.client.fragments.activity;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.events.CoordinateUpdatedEvent;
import fi.fennovo.goteam.client.events.MapCompassButtonClickedEvent;
import fi.fennovo.goteam.client.events.OnDemandTaskButtonClickedEvent;
import fi.fennovo.goteam.client.events.PersonalTimeLimitReachedEvent;
import fi.fennovo.goteam.client.events.PointsChangedEvent;
import fi.fennovo.goteam.client.events.StatusUpdateEvent;
import fi.fennovo.goteam.client.fragments.activity.overlay.ActivityMenuFragment;
import fi.fennovo.goteam.client.models.backend.Theme_DEPRECATED;
import fi.fennovo.goteam.client.models.backend.status_update.StatusUpdateResponse;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.utilities.ExclusiveClickFilter;
import fi.fennovo.goteam.client.utilities.LocalizedFormatter;
import fi.fennovo.goteam.client.views.GraphicButton;
import fi.fennovo.goteam.client.views.PieBar;
import fi.fennovo.goteam.client.views.ProgressBar;

import java.util.Date;

/**
 * Activity container that shows the points, play time, action buttons and
 * progress bars as an overlay on top of the content.
 */
public class ActivityContainerOverlay extends ActivityContainerFragment {
	/**
	 * Refresh period of the countdown bar and pie in milliseconds, about 30 updates per second.
	 */
	private static int PROGRESS_TIMER_INTERVAL = 33;
	private static int POINTS_BLINK_INTERVAL = 1000;
	/**
	 * Number of blink steps; with the one-second interval the points background turns yellow on
	 * steps 0, 2 and 4 and clears on 1, 3 and 5, which gives three flashes over six seconds.
	 */
	private static int MAX_POINTS_BLINK = 6;
	/**
	 * One touch filter shared by the QR and on-demand buttons; the map/compass button does not get
	 * it.
	 */
	private final ExclusiveClickFilter mButtonTouchListener = new ExclusiveClickFilter(
			2.0);
	private TextView mPointsText;
	private ImageView mPointsIcon;
	private TextView mTimeText;

	private GraphicButton mMapCompassButton;
	private View mOnDemandButton;
	private View mQRCodeButton;
	/**
	 * Menu returned by showOverlayMenu, kept so rank and distance updates can be pushed to it; it
	 * stays null until a menu is shown.
	 */
	private ActivityMenuFragment mOverlayFragment = null;
	private int mCurrentPointsBlink;
	/**
	 * Cached overlay values, written by the event handlers even when no menu is open and replayed
	 * by updateOverlayValues.
	 */
	private String mOverlayRankText = null;
	private float mOverlayDistanceValue = 0;
	private Runnable mPlayTimerUpdater;
	/**
	 * Requested button states; the setters only store these flags and mButtonUpdater applies them
	 * all in one pass.
	 */
	private boolean mSetQRHidden = false;
	private boolean mSetMCHidden = false;
	private boolean mSetODHidden = false;
	private boolean mSetMap = false;
	private final Runnable mButtonUpdater = new Runnable() {
		@Override
		public void run() {
			// Skipped while not resumed, so requests made then stay in the flags without touching
			// the views.
			if (isResumed()) {
				mQRCodeButton.setVisibility(mSetQRHidden ? View.INVISIBLE
						: View.VISIBLE);
				mMapCompassButton
						.setVisibility(mSetMCHidden ? View.INVISIBLE
								: View.VISIBLE);
				mOnDemandButton
						.setVisibility(mSetODHidden ? View.INVISIBLE
								: View.VISIBLE);
				if (mSetMap) {
					mMapCompassButton
							.setDrawable(R.drawable.map_arrow_map_button);
				} else {
					mMapCompassButton
							.setDrawable(R.drawable.map_arrow_compass_button);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The parent builds the layout, and the lookups below read ids from it, so they must
		// follow the super call.
		View root = super.onCreateView(inflater, container, savedInstanceState);

		setupInfoFields(root);
		setupQRCodeButton(root);
		setupOnDemandButton(root);
		setupMapCompassButton(root);
		createProgressBars(root);
		return root;
	}

	private void setupInfoFields(View root) {
		mPointsText = (TextView) root.findViewById(R.id.activity_score_text);
		mPointsIcon = (ImageView) root.findViewById(R.id.activity_score_icon);
		mTimeText = (TextView) root.findViewById(R.id.activity_time_text);
	}

	private void setupQRCodeButton(View root) {
		mQRCodeButton = root.findViewById(R.id.activity_qr_code);
		mQRCodeButton.setOnTouchListener(mButtonTouchListener);
		mQRCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showQRCodeScanner();
			}
		});
	}

	private void setupOnDemandButton(View root) {
		mOnDemandButton = root.findViewById(R.id.activity_on_demand);
		mOnDemandButton.setOnTouchListener(mButtonTouchListener);
		mOnDemandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(
						new OnDemandTaskButtonClickedEvent());
			}
		});
	}

	private void setupMapCompassButton(View root) {
		mMapCompassButton = (GraphicButton) root
				.findViewById(R.id.activity_map_compass);
		mMapCompassButton.setFilter(2, Theme_DEPRECATED.defaultTheme(),
				0);
		mMapCompassButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(
						new MapCompassButtonClickedEvent());
			}
		});
	}

	private void createProgressBars(View root) {
		mTimerBar = (ProgressBar) root
				.findViewById(R.id.activity_progress_bar);
		mTimerBarValue = (TextView) root
				.findViewById(R.id.activity_progress_bar_value);
		// Both countdowns start hidden, with no pending updater.
		stopAndHideTimerBar();

		mPieBar = (PieBar) root.findViewById(R.id.activity_pie_bar);
		stopAndHidePieProgress();
	}

	private void createPlayTimerUpdater() {
		mPlayTimerUpdater = new Runnable() {
			@Override
			public void run() {
				// When not resumed the runnable neither updates nor reposts, which ends the loop.
				if (isResumed()) {
					long timeMs = getActivityData().getPlayTime();
					// -1 means no limit; the template value is in seconds and is converted to
					// milliseconds.
					long personalTimeLimit = -1;
					if (getActivity_().getTemplate().getPersonalTimeLimit() != null) {
						personalTimeLimit = getActivity_().getTemplate()
								.getPersonalTimeLimit().longValue() * 1000;
					}
					// Without a limit the clock counts up; with one it counts down, e.g. a 600 s
					// limit and 590000 ms played shows 10000 ms left.
					if (personalTimeLimit <= 0) {
						mTimeText.setText(LocalizedFormatter
								.prettyTimeFormat(timeMs));
					} else {
						mTimeText.setText(LocalizedFormatter
								.prettyTimeFormat(personalTimeLimit
										- timeMs));
						// Once play time passes the limit, the event is posted and the loop stops
						// rescheduling itself, so it fires at most once per running loop.
						if (timeMs > personalTimeLimit) {
							EventBus.getDefault().post(
									new PersonalTimeLimitReachedEvent());
							return;
						}
					}
					// Re-arms for the next second; the first tick is scheduled by
					// createPlayTimerUpdater.
					getHandler().postDelayed(this, 1000);
				}
			}
		};
		getHandler().postDelayed(mPlayTimerUpdater, 1000);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the false call in onPause.
		Helpers.registerEvents(this, true);

		hidePointsIfNeeded();
		// A new play-time loop is created on every resume; onPause cancels and drops the previous
		// one, so loops do not stack up across resume cycles.
		createPlayTimerUpdater();
	}

	private void hidePointsIfNeeded() {
		if (getActivity_() != null
				&& getActivity_().getTemplate().getHideScores()) {
			// 4 is View.INVISIBLE: the score is hidden but keeps its layout space.
			mPointsText.setVisibility(4);
			mPointsIcon.setVisibility(4);
		}
	}

	@Override
	public void onPause() {
		// Events are unregistered first, so no handler starts a new blink after the blink runnable
		// is cancelled below.
		Helpers.registerEvents(this, false);
		if (mPointsBlinker != null) {
			getHandler().removeCallbacks(mPointsBlinker);
			mPointsBlinker = null;
		}
		if (mPlayTimerUpdater != null) {
			getHandler().removeCallbacks(mPlayTimerUpdater);
			mPlayTimerUpdater = null;
		}
		super.onPause();
	}

	@Override
	protected void updateTexts(View root) {
		super.updateTexts(root);
		// Refreshes points and time from the data, then pushes the cached rank and distance to an
		// open menu.
		setPointsAndTimeFromData();
		updateOverlayValues();
	}

	@Override
	public void setActivityData(ActivityData data) {
		super.setActivityData(data);
		// Fills points and time as soon as the data arrives, if the fragment is resumed.
		setPointsAndTimeFromData();
	}

	private void setPointsAndTimeFromData() {
		// Writes only while resumed and with data present; otherwise the call does nothing.
		if (isResumed() && getActivityData() != null) {
			mPointsText.setText(Integer.toString(getActivityData().getPoints()));
			mTimeText.setText(LocalizedFormatter
					.prettyTimeFormat(getActivityData().getPlayTime()));
		}
	}

	@Override
	protected ActivityMenuFragment showOverlayMenu(ActivityMenuFragment.Page withPage) {
		// The returned menu is kept and immediately given the cached rank and distance, so it does
		// not wait for the next event.
		mOverlayFragment = super.showOverlayMenu(withPage);
		updateOverlayValues();
		return mOverlayFragment;
	}

	private void updateOverlayValues() {
		if (mOverlayFragment != null) {
			mOverlayFragment.setRankText(mOverlayRankText);
			mOverlayFragment.setDistanceText(mOverlayDistanceValue);
		}
	}

	private void rePostUpdate() {
		// Apply the button state on the handler, coalescing quick
		// successive changes into one update
		mHandler.removeCallbacks(mButtonUpdater);
		// Example: three setter calls within 100 ms each cancel the previous post, so
		// mButtonUpdater runs once, 100 ms after the last call.
		mHandler.postDelayed(mButtonUpdater, 100);
	}

	@Override
	public void setQRCodeButtonHidden(boolean hide) {
		mSetQRHidden = hide;
		rePostUpdate();
	}

	@Override
	public void setMapCompassButtonHidden(boolean hide) {
		mSetMCHidden = hide;
		rePostUpdate();
	}

	@Override
	public void setOnDemandTaskButtonHidden(boolean hide) {
		mSetODHidden = hide;
		rePostUpdate();
	}

	@Override
	public void showMapButton(boolean showMap) {
		// true shows the map drawable on the map/compass button, false the compass drawable.
		mSetMap = showMap;
		rePostUpdate();

	}

	private long mTimerBarStartTime = 0;
	private Runnable mTimerBarUpdater = null;
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = null;

	/**
	 * Counts down milliSeconds measured against fullTime: the bar height is remaining/fullTime and
	 * the label shows the remaining whole seconds rounded up. Example: 5000 of 10000 ms, 1200 ms
	 * in, leaves 3800 ms, so the label reads 4 and the height is 0.38. It also blinks the bar and
	 * attaches a layout listener that keeps the label above the bottom of the visible window.
	 */
	@Override
	public synchronized void startTimerBar(final long milliSeconds,
			final long fullTime) {
		setTimerBarVisible(true);
		mTimerBarStartTime = new Date().getTime();
		mTimerBarUpdater = new Runnable() {
			@Override
			public void run() {
				float remainingMS = milliSeconds
						- (new Date().getTime() - mTimerBarStartTime);
				mTimerBarValue.setText(Integer.toString((int) Math
						.ceil(remainingMS / 1000.0f)));
				mTimerBar.setHeight(remainingMS / fullTime);
				// Stopping nulls mTimerBarUpdater, so a run in progress does not repost; the loop
				// continues past zero until stopAndHideTimerBar is called.
				if (mTimerBarUpdater != null)
					getHandler().postDelayed(mTimerBarUpdater,
							PROGRESS_TIMER_INTERVAL);
			}
		};
		mTimerBar.blinkProgress(3);
		getHandler().postDelayed(mTimerBarUpdater, PROGRESS_TIMER_INTERVAL);
		mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Each layout pass re-runs isKeyboardShown, which repositions the label.
				isKeyboardShown(mTimerBarValue.getRootView());
			}
		};
		mTimerBarValue.getViewTreeObserver().addOnGlobalLayoutListener(
				mGlobalLayoutListener);
	}

	@Override
	public synchronized void stopAndHideTimerBar() {
		setTimerBarVisible(false);
		if (mTimerBarUpdater != null) {
			getHandler().removeCallbacks(mTimerBarUpdater);
			mTimerBarUpdater = null;
		}
		// Detaches the listener added in startTimerBar.
		mTimerBarValue.getViewTreeObserver().removeOnGlobalLayoutListener(
				mGlobalLayoutListener);
	}

	private void setTimerBarVisible(final boolean visible) {
		// Visibility is applied as a posted task, so it takes effect after tasks already queued on
		// the handler rather than at once.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				int visibility = visible ? View.VISIBLE : View.GONE;
				mTimerBar.setVisibility(visibility);
				mTimerBarValue.setVisibility(visibility);
			}
		});
	}

	private ProgressBar mTimerBar = null;
	private TextView mTimerBarValue = null;
	private PieBar mPieBar = null;
	private Runnable mPieBarUpdater = null;
	private long mPieBarStartTime = 0;

	@Override
	public void startPieProgress(final long milliSeconds, final long fullTime) {
		setPieBarVisible(true);
		mPieBarStartTime = new Date().getTime();
		mPieBarUpdater = new Runnable() {
			@Override
			public void run() {
				float remainingMS = milliSeconds
						- (new Date().getTime() - mPieBarStartTime);
				mPieBar.setText(Integer.toString((int) Math
						.ceil(remainingMS / 1000.0f)));
				mPieBar.setRatio(remainingMS / fullTime);
				// The loop ends only when stopAndHidePieProgress nulls the field.
				if (mPieBarUpdater != null) {
					getHandler().postDelayed(mPieBarUpdater,
							PROGRESS_TIMER_INTERVAL);
				}
			}
		};
		getHandler().postDelayed(mPieBarUpdater, PROGRESS_TIMER_INTERVAL);
	}

	@Override
	public void stopAndHidePieProgress() {
		setPieBarVisible(false);
		if (mPieBarUpdater != null) {
			getHandler().removeCallbacks(mPieBarUpdater);
			mPieBarUpdater = null;
		}
	}

	private void setPieBarVisible(final boolean visible) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				mPieBar.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	private Runnable mPointsBlinker = null;

	private void startPointsBlink() {
		// The drawable is captured once, and toggling its color filter is what produces the
		// flashes.
		final Drawable pointsBackgroundDrawable = mPointsText.getBackground();
		mCurrentPointsBlink = 0;

		// A blink still in progress is cancelled and the sequence restarts from step 0.
		if (mPointsBlinker != null) {
			getHandler().removeCallbacks(mPointsBlinker);
		}
		mPointsBlinker = new Runnable() {
			@Override
			public void run() {
				// Dropping the field when not resumed ends the sequence.
				if (!isResumed()) {
					mPointsBlinker = null;
					return;
				}

				if (mCurrentPointsBlink % 2 == 0) {
					pointsBackgroundDrawable.setColorFilter(getResources()
							.getColor(R.color.yellow_color),
							PorterDuff.Mode.SRC_ATOP);
				} else {
					pointsBackgroundDrawable.clearColorFilter();
				}
				mPointsText.invalidate();
				mCurrentPointsBlink++;
				// After the last step the tint is cleared explicitly, so the background is left
				// untinted.
				if (mCurrentPointsBlink >= MAX_POINTS_BLINK) {
					pointsBackgroundDrawable.clearColorFilter();
					mPointsBlinker = null;
				} else {
					getHandler().postDelayed(mPointsBlinker,
							POINTS_BLINK_INTERVAL);
				}
			}
		};
		getHandler().postDelayed(mPointsBlinker, POINTS_BLINK_INTERVAL);
	}

	/*
	 * [Event Bus] update the distance travelled
	 */
	@SuppressWarnings("unused")
	public void onEvent(CoordinateUpdatedEvent event) {
		// In this EventBus, onEvent runs on the posting thread; the travelled distance is cached
		// and forwarded only to a resumed menu.
		mOverlayDistanceValue = getActivityData().getTravelledDistance();
		if (mOverlayFragment != null && mOverlayFragment.isResumed()) {
			mOverlayFragment.setDistanceText(mOverlayDistanceValue);
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(PointsChangedEvent event) {
		updatePointsAndRanking();
		// A points change also flashes the score; status updates only refresh it.
		startPointsBlink();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(StatusUpdateEvent event) {
		updatePointsAndRanking();
	}

	private void updatePointsAndRanking() {
		StatusUpdateResponse lastResponse = getActivityData()
				.getNewestStatusUpdateResponse();
		int totalPoints = getActivityData().getPoints();

		if (lastResponse != null) {
			// For example, ranking 3 of 12 teams gives "3/12"; without any status response the
			// rank text is cleared.
			mOverlayRankText = String.format("%d/%d",
					lastResponse.getRanking(),
					lastResponse.getNumberOfTeams());
		} else {
			mOverlayRankText = null;
		}

		// A menu that is not resumed gets the value later through updateOverlayValues.
		if (mOverlayFragment != null && mOverlayFragment.isResumed()) {
			mOverlayFragment.setRankText(mOverlayRankText);
		}
		mPointsText.setText(Integer.toString(totalPoints));
	}

	private boolean isKeyboardShown(View rootView) {
		// 128 dp converted to pixels with the display density, e.g. 256 px at density 2.0.
		final int SOFT_KEYBOARD_HEIGHT_DP_THRESHOLD = 128;

		Rect r = new Rect();

		rootView.getWindowVisibleDisplayFrame(r);
		DisplayMetrics dm = rootView.getResources().getDisplayMetrics();

		/* Height of the root view hidden below the visible frame */
		int heightDiff = rootView.getBottom() - r.bottom;
		/* Threshold size: dp to pixels, multiply with display density */
		boolean isKeyboardShown = heightDiff > SOFT_KEYBOARD_HEIGHT_DP_THRESHOLD * dm.density;

		// Whatever the result, the timer label is moved so its bottom edge sits on the bottom of
		// the visible frame, which keeps it above a shown keyboard.
		mTimerBarValue.setY(r.bottom - mTimerBarValue.getHeight());

		return isKeyboardShown;
	}
}
