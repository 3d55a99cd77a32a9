/*
 * Main menu screen. It inflates its layout and hides the heading. It wires three navigation
 * buttons that push fragments, and a QR button that embeds a scanner child fragment. While resumed
 * it is registered for events; a QRCodeScannedEvent closes the scanner and then either opens the
 * new-activity fragment with the parsed code or shows an invalid-QR dialog. mQRScannerFragment is
 * the only state: it is non-null while the scanner is attached, and both back and pause close it.
 */
package fi.fennovo.goteam.client.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.events.QRCodeScannedEvent;
import fi.fennovo.goteam.client.models.runtime.SelectActivityQRCode;
import fi.fennovo.goteam.client.views.GraphicButton;

/**
 * Main menu of the application 
 *
 */

public class DEPRECATED_MainMenuFragment extends BaseFragment {

    /**
     * Non-null exactly between showQrCodeScanner and hideQrCodeScanner; the null check tells back
     * handling whether a scanner is open.
     */
    private QRCodeScannerFragment mQRScannerFragment;

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View root = inflator.inflate(R.layout.deprecated_fragment_main_menu, container, false);
		setupHeader(root);
		setupNewActivityButton(root);
		setupMyActivitiesButton(root);
		setupSettingsButton(root);
        setupQRButton(root);
		return root;
	}

	@Override
	protected void updateTexts(View root) {
		updateText(root, R.id.main_menu_new_activity, R.string.main_menu_new_activity);
		updateText(root, R.id.main_menu_my_activities, R.string.main_menu_my_activities);
		updateText(root, R.id.main_menu_settings, R.string.main_menu_settings);
		// Colors are applied here as well, so they are redone on every resume through
		// BaseFragment.onResume.
		updateColors(root);
	}
	
	private void updateColors(View root) {
		GraphicButton button = (GraphicButton)root.findViewById(R.id.main_menu_new_activity);
		button.setFilter(0, getResources().getColor(R.color.new_activity_color));

		button = (GraphicButton)root.findViewById(R.id.main_menu_settings);
		button.setFilter(0, getResources().getColor(R.color.settings_color));

		button = (GraphicButton)root.findViewById(R.id.main_menu_my_activities);
		button.setFilter(0, getResources().getColor(R.color.my_activities_color));
	}
	
	@Override
	public boolean onBackEvent()
	{
        // A first back press closes an open scanner, and a later one finishes the activity;
        // returning true stops the host from handling back again.
        if (mQRScannerFragment != null) {
            hideQrCodeScanner();
        } else {
		    getActivity().finish();
        }
		return true;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Events are received only between resume and pause, so a scan cannot reach a paused menu.
        Helpers.registerEvents(this, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        Helpers.registerEvents(this, false);
        // The scanner is removed on pause, so the menu always comes back with it closed.
        hideQrCodeScanner();
    }

	private void setupHeader(View root) {
		View header = root.findViewById(R.id.component_heading);
		// The heading is hidden, yet its image and background are still set below.
		header.setVisibility(View.GONE);

		ImageView image = (ImageView)root.findViewById(R.id.component_heading_image);
		image.setImageResource(R.drawable.actiontrack_text);

		header = root.findViewById(R.id.component_heading_container);
		// Dark gray, with each channel at 62 out of 255.
		header.setBackgroundColor(Color.rgb(62, 62, 62));
	}

	/**
	 * Sets up the click listener of the new action button
	 * @param root Main menu fragment root view
	 */
	private void setupNewActivityButton(View root) {
		root.findViewById(R.id.main_menu_new_activity).setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View button) {
				getHostActivity().pushFragment(DEPRECATED_NewActivityFragment.class);
			}
		});
	}
	
	/**
	 * Sets up and initializes the settings button
	 * @param root Main menu fragment root view
	 */
	private void setupSettingsButton(View root) {
		root.findViewById(R.id.main_menu_settings).setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View button) {
				getHostActivity().pushFragment(SettingsFragment.class);
			}
		});
	}
	
	private void setupMyActivitiesButton(View root) {
		root.findViewById(R.id.main_menu_my_activities).setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View button) {
                getHostActivity().pushFragment(DEPRECATED_MyActivitiesFragment.class);
			}
		});
	}
	
	private void setupQRButton(View root) {
		GraphicButton qrButton = (GraphicButton)root.findViewById(R.id.main_menu_qr);
		qrButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View button) {
                showQrCodeScanner();
			}
		});
	}

    public void onEvent(QRCodeScannedEvent event) {
        // Parsing yields null for unrecognized content; the scanner is hidden in both cases before
        // the result is acted on.
        SelectActivityQRCode code = SelectActivityQRCode.parseQRCode(event.getObject());
        hideQrCodeScanner();
        if(code != null) {
            // pushFragment returns the new fragment, so the parsed code is handed to it directly.
            getHostActivity().pushFragment(DEPRECATED_NewActivityFragment.class).setQRCode(code);
        } else {
            getHostActivity().pushDialog(new SimpleDialog.Builder()
                    .text(R.string.new_activity_invalid_qr)
                    .build());
        }
    }

    private void showQrCodeScanner() {
        // The guard stops a second scanner from being created; replace swaps out whatever the
        // container already holds.
        if (mQRScannerFragment == null) {
            // Add new QR Code scanner fragment to the hierarchy.
            mQRScannerFragment = new QRCodeScannerFragment();
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.main_menu_qr_scanner_container, mQRScannerFragment);
            ft.commit();
        }
    }

    private void hideQrCodeScanner() {
        if (mQRScannerFragment != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.remove(mQRScannerFragment);
            ft.commit();
            // Clearing the field lets the next show create a fresh scanner and makes back finish
            // the activity again.
            mQRScannerFragment = null;
        }
    }
}
