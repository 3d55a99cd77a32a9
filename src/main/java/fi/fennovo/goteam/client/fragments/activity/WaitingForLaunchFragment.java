/*
 * Shows a waiting screen and, on LaunchCountdownStartedEvent, plays a traffic-light countdown. The
 * image fades out, switches to yellow and then green with a 500 ms pause before each next fade,
 * and after the last fade the fragment posts LaunchCountdownFinishedEvent. A start event that
 * arrives while the fragment is not resumed sets a flag, and the countdown then starts on the next
 * onResume. Event registration is released in onDestroy.
 */
package fi.fennovo.goteam.client.fragments.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.events.LaunchCountdownFinishedEvent;
import fi.fennovo.goteam.client.events.LaunchCountdownStartedEvent;
import fi.fennovo.goteam.client.models.runtime.view.ViewModel;
import fi.fennovo.goteam.client.protocols.ViewManager;

public class WaitingForLaunchFragment extends ActivityViewFragment<ViewModel>  {
	
	/**
	 * Set when the start event arrives while not resumed; onResume clears it before starting, so
	 * the countdown runs once.
	 */
	private boolean mNeedToStartCountdown = false;
	private ImageView mImage;
	private TextView  mLabel;
	private Animation mFadeOut;
	/**
	 * Number of images already shown; the fade listener uses it to choose the next image or to
	 * finish.
	 */
	private int		  mAnimationIndex = 0;

	public WaitingForLaunchFragment() {
		super();
		Helpers.registerEvents(this, true);
	}
	
	@Override
	public ViewManager.ViewId getViewId() {
		return ViewManager.ViewId.WAITING_FOR_LAUNCH_VIEW;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Helpers.registerEvents(this, true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.view_waiting_for_launch, container, false);
		mLabel = (TextView) root.findViewById(R.id.view_waiting_title);
		mImage = (ImageView) root.findViewById(R.id.view_waiting_image);
		mFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if ( mNeedToStartCountdown ) {
			mNeedToStartCountdown = false;
			startLaunchCountdown();
		}
	}
	
	@Override
	protected void updateTexts(View root) {
		mLabel.setText(R.string.view_waiting_launch_label);
	}
	
	@Override
	public void onDestroy() {
		Helpers.registerEvents(this, false);
		super.onDestroy();
	}
	
	public void onEvent(LaunchCountdownStartedEvent event) {
		if ( !isResumed() ) {
			mNeedToStartCountdown = true;
		} else {
			startLaunchCountdown();
		}
	}
	
	/**
	 * Trace: the index starts at 0. The first fade ends, so the index becomes 1 and yellow is
	 * shown. The next fade ends, the index becomes 2 and green is shown. After the third fade 2 >=
	 * 2, so the finished event is posted. Setting a new listener on each call makes a restart
	 * begin from the first image.
	 */
	private void startLaunchCountdown() {
		// The label is hidden for the whole countdown and is not shown again here.
		mLabel.setVisibility(View.INVISIBLE);
		mAnimationIndex = 0;
		final int[] images = {R.drawable.traffic_light_yellow, R.drawable.traffic_light_green};
		mFadeOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if ( mAnimationIndex >= images.length) {
					EventBus.getDefault().post(new LaunchCountdownFinishedEvent());
				} else {
					mAnimationIndex++;
					mImage.setImageResource(images[mAnimationIndex - 1]);
					// The next fade is scheduled on the host's handler, so it runs 500 ms after
					// the new image appears.
					getHostFragment().getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mImage.startAnimation(mFadeOut);
						}
					}, 500);
				}
			}
		});
		mImage.startAnimation(mFadeOut);
	}
}
