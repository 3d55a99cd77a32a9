/*
 * A fragment that shows the player's keys for the current activity as three text listings (clan,
 * activity and own keys), under headers for the activity name, team name and clan name. Key data
 * is pushed in through the static updateKeyInfo, which sorts the list and stores it in a field
 * shared by every instance. The listings are rebuilt when the view is created, and then every two
 * seconds while the fragment is resumed. setActivityData, setActivityName and updateKeyInfo must
 * all be called before the view is created, because onCreateView reads the values they set.
 */
package fi.fennovo.goteam.client.fragments.activity.overlay;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.keys.KeyInstance;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.views.text.TAZFontTextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InfoOverlay extends Fragment {

	private ActivityData mActivityData = null;

	private TAZFontTextView mActivityName;
	private TAZFontTextView mActivityKeys;
	
	private TAZFontTextView mMyKeysHeader;
	private TAZFontTextView mMyKeys;
	private TAZFontTextView mClanKeysHeader;
	private TAZFontTextView mClanKeys;
	
	private Timer mUpdateKeysTimer;
	
	/**
	 * Static, so a list supplied once is seen by every InfoOverlay instance, including ones
	 * created later.
	 */
	private static List<KeyInstance> keyData;
	private String activityNameStr;
	
	
	public void setActivityData(ActivityData data) {
		mActivityData = data;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.over_menu_info, container, false);
		
		mActivityName = (TAZFontTextView) view.findViewById(R.id.over_menu_info_activity_name);
		mActivityKeys = (TAZFontTextView) view.findViewById(R.id.over_menu_info_activity_keys);
		
		mMyKeysHeader = (TAZFontTextView) view.findViewById(R.id.over_menu_info_my_keys_header);
		mMyKeys = (TAZFontTextView) view.findViewById(R.id.over_menu_info_my_keys);
		mClanKeysHeader = (TAZFontTextView) view.findViewById(R.id.over_menu_info_clan_keys_header);
		mClanKeys = (TAZFontTextView) view.findViewById(R.id.over_menu_info_clan_keys);
		
		mActivityName.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		mMyKeysHeader.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		mClanKeysHeader.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		// The listings are filled once here so they show before the first timer tick, which only
		// runs after onResume.
		buildKeyInfoString();
		updateLabels();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		scheduleKeyUpdates();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The timer is created anew in onResume, since a cancelled java.util.Timer cannot
		// schedule new tasks.
		mUpdateKeysTimer.cancel();
	}

	private void scheduleKeyUpdates() {
		// Each call creates a new Timer, which onPause cancels.
		mUpdateKeysTimer = new Timer();
		// The task first runs immediately and then repeats every 2000 ms on the Timer's own
		// background thread.
		mUpdateKeysTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Text views may only be changed on the UI thread, so the rebuild is posted there.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						buildKeyInfoString();
					}
				});
			}
		}, 0, 2000);
	}
	
	public static void updateKeyInfo(List<KeyInstance> keys) {
		// Sorts the caller's list in place by descending key id. For example, with ids 3 and 7 the
		// comparator returns 1 for (3, 7), so 7 is placed first.
		Collections.sort(keys, new Comparator<KeyInstance>() {
			@Override
			public int compare(KeyInstance lhs, KeyInstance rhs) {
				return (lhs.getKeyId() == rhs.getKeyId()) ? 0 : (lhs.getKeyId() > rhs.getKeyId()) ? -1 : 1;
			}
		});	
		keyData = keys;
	}
	
	public void setActivityName(String name) {
		activityNameStr = name;
	}
	
	/**
	 * Builds the listings of the shown keys, grouped into clan, activity and own keys
	 */
	public void buildKeyInfoString() {
		
		String myKeysStr = "";
		String clanKeysStr = "";
		String activityKeysStr = "";
		
		
		// Only keys whose ids are listed as shown are written, and null keys are skipped. A clan
		// key id takes priority over an activity key id, and any other shown key goes to the
		// own-keys listing. Keys appear in keyData's descending-id order.
		for (KeyInstance key : keyData)
		{
			if (mActivityData != null && mActivityData.getKeyData().getShownKeyIds() != null && key != null) {
				if (mActivityData.getKeyData().getShownKeyIds().contains(key.getKeyId())) {
					
					// Own clan keys
					if (mActivityData.getKeyData().getClanKeyIds() != null && mActivityData.getKeyData().getClanKeyIds().contains(key.getKeyId())) {
						
						
						// Each entry has the form "count x name". A key with an infinite count is
						// shown as 1, followed by the unlimited-use text. For example, a key named
						// Gold with count 3 gives "3 x Gold\n".
						clanKeysStr += key.isInfiniteCount() ? 1 : key.getCount();
						clanKeysStr += " x " + key.getKey().getName();
						
						if (key.isInfiniteCount()) {
							clanKeysStr += " " + getString(R.string.keys_granted_dialog_unlimited_use);
						}
						clanKeysStr += "\n";
						
					}
					else {
						// Activity keys
						if (mActivityData.getKeyData().getActivityKeyIds().contains(key.getKeyId())) {
							
							
							activityKeysStr += key.isInfiniteCount() ? 1 : key.getCount();
							activityKeysStr += " x " + key.getKey().getName();
							
							if (key.isInfiniteCount()) {
								activityKeysStr += " " + getString(R.string.keys_granted_dialog_unlimited_use);
							}
							activityKeysStr += "\n";
							
						} else {
							// "My keys"
							
							
							myKeysStr += key.isInfiniteCount() ? 1 : key.getCount();
							myKeysStr += " x " + key.getKey().getName();
							
							if (key.isInfiniteCount()) {
								myKeysStr += " " + getString(R.string.keys_granted_dialog_unlimited_use);
							}
							myKeysStr += "\n";
							
						}
					}
				}
			}
		}
		
		mMyKeys.setText(myKeysStr);
		mClanKeys.setText(clanKeysStr);
		mActivityKeys.setText(activityKeysStr);
		
	}
	
	public void updateLabels() {
		mActivityName.setText(activityNameStr);

		mMyKeysHeader.setText(mActivityData.getTeamName());
		// The clan header is blanked when there is no clan, so text from an earlier activity does
		// not stay on screen.
		if (mActivityData.getClan() != null) {
			mClanKeysHeader.setText(mActivityData.getClan().getName());
		} else {
			mClanKeysHeader.setText("");
		}
	}
	
}
