/*
 * Base for the app's fragments. It logs each lifecycle callback with the class name under the tag
 * "GoTeam". It refreshes texts on every resume through the subclass's updateTexts(View), and casts
 * the host activity to FragmentInteraction and IServices. It also offers view, color and size
 * helpers. A static flag that is set only inside withoutAnimations makes onCreateAnimation return
 * zero-length animations for fragment transitions created while it runs.
 */
package fi.fennovo.goteam.client.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.initialization.IServices;
import fi.fennovo.goteam.client.views.GraphicButton;

/**
 * Implements common functionality for all fragments:
 * - Helper functions
 * - Life cycle debug logging
 *
 */

public abstract class BaseFragment extends Fragment implements IBaseFragment {
	
	/**
	 * Static, so it is shared by every fragment; it is true only while withoutAnimations is
	 * running its Runnable.
	 */
	private static boolean sAnimationsDisabled = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d("GoTeam", getClass().getSimpleName() + ".onCreate");
		super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("GoTeam", getClass().getSimpleName() + ".onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
	public void onResume() {
		Log.d("GoTeam", getClass().getSimpleName() + ".onResume");
		super.onResume();
        // Runs after super.onResume, so subclass texts are rewritten each time the fragment comes
        // back to the front.
        updateTexts();
	}
	
	@Override
	public void onPause() {
		Log.d("GoTeam", getClass().getSimpleName() + ".onPause");
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		Log.d("GoTeam", getClass().getSimpleName() + ".onDestroy");
		super.onDestroy();
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		if(sAnimationsDisabled) {
			// An empty anonymous Animation with zero duration replaces the transition, so the
			// change appears at once.
			Animation animation = new Animation() {};
			animation.setDuration(0);
			return animation;
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}
	
	@Override
	protected void finalize() throws Throwable {
		Log.d("GoTeam", getClass().getSimpleName() + ".finalize");
		super.finalize();
	}

	protected abstract void updateTexts(View root);

	@Override
	public FragmentInteraction getHostActivity() { return (FragmentInteraction)getActivity(); }
	
	@Override
	public IServices getServices() { return (IServices)getActivity(); }
	
	@Override
    public boolean onBackEvent()
    {
        // By default do nothing.
        return false;
    }
	
	public void updateTexts() {
		updateTexts(getView());
	}
	
	public static void updateText(View root, int textId, int value) {
		TextView view = (TextView)root.findViewById(textId);
		view.setText(value);
	}

	public static void updateText(View root, int textId, String value) {
		TextView view = (TextView)root.findViewById(textId);
		view.setText(value);
	}

	public boolean isTablet() {
		Configuration config = getActivity().getResources().getConfiguration();
	    // Masking keeps only the size bits; because the size constants rise from small to xlarge,
	    // both large and xlarge screens count as tablets.
	    int xlargeBit = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK; 
	    return xlargeBit >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public float dpToPixels(int dp) {
		Resources r = getResources();
		// Converts by screen density, for example 16 dp at density 2.0 gives 32.0 pixels.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	public int getDim(int id) {
		return getResources().getDimensionPixelSize(id);  
	}
	
	public static int parseColor(String color) {
		return Helpers.parseColor(color);
	}
	
	public void setBackgroundColorForView(View view, String colorString) {
		Helpers.setBackgroundColorForView(view, colorString);
	}
	
	public void setBackgroundColorForView(View view, int color) {
		Helpers.setBackgroundColorForView(view, color);
	}
	
	public static void withoutAnimations(Runnable run) {
		// The finally block clears the flag even when the Runnable throws, so later transitions
		// animate again.
		try {
			sAnimationsDisabled = true;
			run.run();
		} finally {
			sAnimationsDisabled = false;
		}
	}
	
	public static boolean isAnimationsDisabled() {
		return sAnimationsDisabled;
	}
	
	protected GraphicButton deprecated_setupBackButton(View root) {
        // The root must contain R.id.back_button; a click routes to the activity's own back
        // handling.
        GraphicButton backButton = (GraphicButton)root.findViewById(R.id.back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                getActivity().onBackPressed();
            }
        });
        return backButton;
    }
	
	/**
	 * Updates text color.
	 * @param view  Parent view
	 * @param id 	ID of the text field. 0 to use the view itself.
	 * @param color Color to set
	 */
	public static void deprecated_updateTextColor(View view, int id, int color) {
		if (id != 0) {
			TextView text = (TextView)view.findViewById(id);
			text.setTextColor(color);
		} else {
			// Do not find anything from hierarchy, use view directly.
			TextView text = (TextView)view;
			text.setTextColor(color);
		}
	}
}
