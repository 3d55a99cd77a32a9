/*
 * A screen where the user picks a service provider and an activity, names a team, and then joins
 * or preloads the activity. The selected provider, activity, optional QR code and name-filled flag
 * are shared by every step. setup() runs on each resume to rebind views and listeners, and
 * tryEnableJoin() then gates the buttons on those fields. On the first resume one of two chains
 * runs. If a QR code is set, the provider and activity are looked up from it through nested
 * network callbacks. Otherwise the provider stored in preferences is checked against the backend.
 * Selections made in pushed fragments come back through onEvent, which updates the fields and
 * rebuilds the screen if it is resumed.
 */
package fi.fennovo.goteam.client.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.NoConnectionDialog;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.dialogs.UsingKeysDialog;
import fi.fennovo.goteam.client.events.DEPRECATED_DescriptionSelectedEvent;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.Theme_DEPRECATED;
import fi.fennovo.goteam.client.models.backend.activity.ActivityDescription;
import fi.fennovo.goteam.client.models.backend.master.ServiceProvider_DEPRECATED;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.models.runtime.ActivityDescriptor;
import fi.fennovo.goteam.client.models.runtime.SelectActivityQRCode;
import fi.fennovo.goteam.client.network.DEPRECATED_ActivityDescriptionDownloader;
import fi.fennovo.goteam.client.network.DEPRECATED_ServiceProviderDownloader;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.engines.ActivityNetworkEngine;
import fi.fennovo.goteam.client.network.engines.DEPRECATED_MasterNetworkEngine;
import fi.fennovo.goteam.client.persistence.Preferences;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.protocols.Descriptive;
import fi.fennovo.goteam.client.views.GraphicButton;
import fi.fennovo.goteam.client.views.GraphicEdit;
import fi.fennovo.goteam.client.views.InputMethodCloser;
import fi.fennovo.goteam.client.views.NonEmptyTextListener;
import fi.fennovo.goteam.client.views.ProgressDialog;

import java.util.List;
import java.util.Random;

public class DEPRECATED_NewActivityFragment extends BaseFragment {
	/**
	 * Created again in each onCreateView, so it is bound to the host's current work context; used
	 * for the provider list and provider downloads.
	 */
	private DEPRECATED_MasterNetworkEngine mMasterNetworkEngine = null;

	/**
	 * Only created in the QR flow, where it is pointed at the chosen provider's URL.
	 */
	private ActivityNetworkEngine mActivityNetworkEngine = null;
	/**
	 * Provider and activity selections; both must be non-null before join or preload can be
	 * enabled, and both are saved as JSON across recreation.
	 */
	private ServiceProvider_DEPRECATED mServiceProvider = null;
	private ActivityDescription mActivity = null;

	private TextView mServiceProviderDisplay = null;
	private TextView mActivityDisplay = null;
	private EditText mTeamName = null;

	private ProgressDialog mProgressDialog = null;

	private GraphicButton mServiceProviderButton = null;
	private GraphicButton mActivityButton = null;
	private GraphicButton mJoinButton = null;
	private GraphicButton mPreloadButton = null;

	/**
	 * True when the team name field is non-empty or was auto-filled for an incognito activity;
	 * only the join button depends on it.
	 */
	private boolean mNameFilled = false;

	/**
	 * Makes the provider check or QR flow run once per fragment instance; it is not saved in the
	 * bundle, so a recreated fragment runs it again.
	 */
	private boolean mFirstResume = true;

	/**
	 * When set, the provider and activity come from the QR flow, both select buttons stay disabled
	 * and the provider is not written to preferences.
	 */
	private SelectActivityQRCode mQRCode = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subscribes to selection events delivered to onEvent; the matching unregister is in
		// onDestroy.
		Helpers.registerEvents(this, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.deprecated_fragment_new_activity, container, false);
		assert root != null;

		// Restores state before mQRCode is read below, so a restored QR code keeps the preference
		// from being loaded.
		loadInstanceState(savedInstanceState);

		mMasterNetworkEngine = new DEPRECATED_MasterNetworkEngine(getHostActivity().getWorkContext());
	
		// Without a QR code the stored preference replaces any provider restored from the bundle.
		if (mQRCode == null)
			mServiceProvider = Preferences.getSelectedServiceProvider();
		
		return root;
	}
	
	@Override
	public void onResume() {
		// Views are rebound on every resume because a selection may have changed while another
		// fragment was on top.
		setup(getView());
		super.onResume();
		
		if (mFirstResume) {
			mFirstResume = false;
			
			if (mQRCode != null) {
				selectActivityUsingQRCode();
			}
			else {
				checkServiceProvider();
			}
		}
	}
	
	@Override
	public void onPause() {
		// Dismisses the progress dialog here because network callbacks that arrive while paused
		// return before hiding it.
		hideProgressDialog();
		
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in loadInstanceState.
		outState.putString("newActivity-activity", Helpers.toJSON(mActivity));
		outState.putString("newActivity-serviceProvider", Helpers.toJSON(mServiceProvider));
		outState.putString("newActivity-qrCode", Helpers.toJSON(mQRCode));
	}

	@Override
	public void onDestroy() {
		Helpers.registerEvents(this, false);
		
		super.onDestroy();
	}

    @Override
    protected void updateTexts(View root) {
    	updateText(root, R.id.new_activity_join, R.string.new_activity_join);
    	updateText(root, R.id.new_activity_preload, R.string.new_activity_preload);
    	updateText(root, R.id.new_activity_service_provider, R.string.new_activity_organizer);
    	updateText(root, R.id.new_activity_activity, R.string.new_activity_activity);

    	// A dash is shown when nothing is selected yet.
    	mServiceProviderDisplay.setText(mServiceProvider != null ? mServiceProvider.getName() : "-");
    	mActivityDisplay.setText(mActivity != null ? mActivity.getName() : "-");

		((EditText)root.findViewById(R.id.new_activity_name_edit)).setHint(R.string.new_activity_name);
		
    	updateColors(root);
    }

    /**
     * The setup helpers assign the view fields that updateTexts and tryEnableJoin use, so they
     * must run first.
     */
    private void setup(View root) {
    	setupSelectServiceProviderButton(root);
    	setupSelectActivityButton(root);
    	setupTeamNameInput(root);
    	setupJoinButton(root);
    	setupPreloadButton(root);
    	setupHeaderView(root);
    	setupBackgroundImage(root);
    	
    	updateTexts(root);

    	tryEnableJoin();
    }

    private void setupSelectServiceProviderButton(View root) {
    	mServiceProviderButton = (GraphicButton)root.findViewById(R.id.new_activity_service_provider);
    	mServiceProviderDisplay = (TextView)root.findViewById(R.id.new_activity_organizer_value);
		// Closes the keyboard before pushing the selection screen; the choice comes back as a
		// DEPRECATED_DescriptionSelectedEvent.
		mServiceProviderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodCloser.closeInput(mTeamName);
				getHostActivity().pushFragment(DEPRECATED_SelectServiceProviderFragment.class);
			}
		});
		
		// In QR mode the provider is fixed, so it cannot be reselected.
		if (mQRCode != null) {
			mServiceProviderButton.setEnabled(false);
		}
    }

    private void setupSelectActivityButton(View root) {
    	mActivityButton = (GraphicButton)root.findViewById(R.id.new_activity_activity);
    	mActivityDisplay = (TextView)root.findViewById(R.id.new_activity_activity_value);
		mActivityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodCloser.closeInput(mTeamName);
				// The listener also checks for a provider, because the activity list is loaded for
				// that provider.
				if (mServiceProvider != null) {
					getHostActivity().pushFragment(DEPRECATED_SelectActivityFragment.class).setServiceProvider(mServiceProvider);
				}
			}
		});

		if (mServiceProvider != null) {
			mActivityButton.setEnabled(true);
			mActivityButton.setClickable(true);
		}
		else {
			mActivityButton.setEnabled(false);
			mActivityButton.setClickable(false);
		}
		
		if (mQRCode != null) {
			mActivityButton.setEnabled(false);
		}
    }

    private void setupTeamNameInput(View root) {
		mTeamName = (EditText) root.findViewById(R.id.new_activity_name_edit);
		// Incognito activities hide the name field and get a random name, e.g. nextInt returning
		// 4821037 gives "User4821037", which satisfies the join gate without any input.
		if (mServiceProvider != null && mActivity != null && mActivity.getIncognito()) {
			Random r = new Random();
			mTeamName.setVisibility(View.GONE);
			mTeamName.setText("User" + r.nextInt(10000000));
			mNameFilled = true;
		}
		else {
			mTeamName.setVisibility(View.VISIBLE);
			// Each setup empties the field and marks the name unfilled; the listener then keeps
			// mNameFilled in step with the text and re-evaluates the buttons.
			mTeamName.setText("");
			mNameFilled = false;
			new InputMethodCloser(root, mTeamName);
			mTeamName.addTextChangedListener(new NonEmptyTextListener() {
				@Override
				public void enable(boolean enable) {
					mNameFilled = enable;
					DEPRECATED_NewActivityFragment.this.tryEnableJoin();
				}
			});
		}
    }
    
	private void setupJoinButton(View root) {
		mJoinButton = (GraphicButton) root.findViewById(R.id.new_activity_join);
		mJoinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Join passes true and preload passes false; the flag decides whether the keys
				// dialog is offered before downloading.
				DEPRECATED_NewActivityFragment.this.downloadAndStartActivity(true);
			}
		});
	}

	private void setupPreloadButton(View root) {
		mPreloadButton = (GraphicButton) root.findViewById(R.id.new_activity_preload);
		mPreloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DEPRECATED_NewActivityFragment.this.downloadAndStartActivity(false);
			}
		});
	}

	private void setupHeaderView(View root) {
		deprecated_setupBackButton(root);
		setupHeaderImage(root);
		setupHeaderColor(root);
	}

	/**
	 * Replaces the base back button's background with the blue image, using setBackground on API
	 * 16 and above and the deprecated setter below that.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected GraphicButton deprecated_setupBackButton(View root) {
		GraphicButton backButton = super.deprecated_setupBackButton(root);
		Drawable buttonImage = this.getResources().getDrawable(R.drawable.backbutton_blue);
		if(Build.VERSION.SDK_INT >= 16) {
			backButton.setBackground(buttonImage);
	    } else {
	    	backButton.setBackgroundDrawable(buttonImage);
	    }
		return backButton;
	}
	
	private void setupHeaderImage(View root) {
		// The text heading is hidden and the theme's header image is shown in its place.
		root.findViewById(R.id.component_heading).setVisibility(View.GONE);
		((ImageView) root.findViewById(R.id.component_heading_image)).setImageDrawable(getTheme().getHeaderImageDrawable());
	}

	private void setupHeaderColor(View root) {
		// Fixed dark gray header background (62, 62, 62).
		root.findViewById(R.id.component_heading_container).setBackgroundColor(android.graphics.Color.rgb(62,62,62));
	}

	private void setupBackgroundImage(View root) {
		((ImageView) root.findViewById(R.id.new_activity_background)).setImageDrawable(getTheme().getBackgroundImageDrawable());
	}

	/**
	 * A null bundle means a first creation; the fields keep whatever was set before, such as a QR
	 * code from setQRCode.
	 */
	private void loadInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mActivity = Helpers.toObject(savedInstanceState.getString("newActivity-activity"), ActivityDescription.class);
			mServiceProvider = Helpers.toObject(savedInstanceState.getString("newActivity-serviceProvider"), ServiceProvider_DEPRECATED.class);
			mQRCode = Helpers.toObject(savedInstanceState.getString("newActivity-qrCode"), SelectActivityQRCode.class);
		}
	}

	/**
	 * In QR mode both selection displays are grayed to show they cannot be changed.
	 */
	private void updateColors(View root) {
		mServiceProviderButton.setFilter(0, getResources().getColor(R.color.main_color));
		if (mQRCode != null) {
			mServiceProviderDisplay.setTextColor(getResources().getColor(R.color.gray_color));
		}
		mActivityButton.setFilter(0, getResources().getColor(R.color.supporting_color1));
		if (mQRCode != null) {
			mActivityDisplay.setTextColor(getResources().getColor(R.color.gray_color));
		}
		((GraphicEdit)root.findViewById(R.id.new_activity_name_edit)).setFilter(0, Theme_DEPRECATED.defaultTheme(), 2);
		mJoinButton.setFilter(0, getResources().getColor(R.color.positive_color));
		mJoinButton.setConstantTextColor(Color.WHITE);
		mPreloadButton.setFilter(0, getResources().getColor(R.color.blue_color));
		mPreloadButton.setConstantTextColor(Color.WHITE);
	}

	/**
	 * Join needs a provider, an activity and a name; preload needs only the provider and activity.
	 * In QR mode both select buttons stay disabled.
	 */
	private void tryEnableJoin() {
		if (mQRCode == null) {
			mActivityButton.setEnabled(mServiceProvider != null);
		}
		else {
			mActivityButton.setEnabled(false);
			mServiceProviderButton.setEnabled(false);
		}
		
		mJoinButton.setEnabled(mServiceProvider != null && mActivity != null && mNameFilled);
		mPreloadButton.setEnabled(mServiceProvider != null && mActivity != null);
	}

	/**
	 * A new provider clears the activity, since the old activity belonged to the previous
	 * provider; any other selection is treated as an activity. When not resumed, the next onResume
	 * runs setup.
	 */
	public void onEvent(DEPRECATED_DescriptionSelectedEvent event) {
    	Descriptive arg = event.getObject();
    	if (arg instanceof ServiceProvider_DEPRECATED) {
    		setServiceProvider((ServiceProvider_DEPRECATED)arg);
    		mActivity = null;
    	}
    	else
    		mActivity = (ActivityDescription)arg;
    	
    	if (isResumed())
    		setup(getView());		
	}

	/**
	 * A missing or Finished saved descriptor leads to a fresh download; otherwise the user is told
	 * the activity already exists locally.
	 */
	private void downloadAndStartActivity(boolean startActivityAfterDownload) {
		InputMethodCloser.closeInput(mTeamName);

		ActivityDescriptor desc = null;
		if (desc == null || desc.getActivityStatus() == ActivityData.ActivityStatus.Finished)
			downloadActivity(startActivityAfterDownload);
		else {
			showActivityAlreadyDownloadedDialog(desc);
		}
	}

	/**
	 * The message depends on whether the saved activity was only preloaded or already started.
	 * Continuing opens the saved activity, and a key requirement is passed only in the preloaded
	 * case.
	 */
	private void showActivityAlreadyDownloadedDialog(final ActivityDescriptor desc) {
		int text;
		if (desc.getActivityStatus() == ActivityData.ActivityStatus.Preloaded)
			text = R.string.new_activity_already_preloaded;
		else
			text = R.string.new_activity_already_started;
		SimpleDialog dialog = new SimpleDialog.Builder()
			.cancellable(true)
			.okText(R.string.general_continue)
			.text(text)
			.callback(new CallbackBlock.P2<SimpleDialog, Boolean>() {
				@Override
				public void call(SimpleDialog dialog, Boolean ok) {
					if (ok) {
						final DescriptionFragment fragment = getHostActivity().pushFragment(DescriptionFragment.class);
						fragment.setMode(DescriptionFragment.Mode.SAVED_ACTIVITY);
						fragment.setDescriptive(desc);
						if (desc.getActivityStatus() == ActivityData.ActivityStatus.Preloaded) {
							fragment.setKeyRequirement(desc);
						}
					}
				}
			})
			.build();
		getHostActivity().pushDialog(dialog);
	}

	/**
	 * For join, the keys dialog factory may return null, meaning no dialog is needed, and the
	 * download starts at once; otherwise the dialog's callback starts it. Preload skips the
	 * dialog.
	 */
	private void downloadActivity(final boolean startActivityAfterDownload) {
		if (startActivityAfterDownload) {
			UsingKeysDialog dialog = UsingKeysDialog.usingKeysDialog(mActivity, getServices().getKeyManager(), new CallbackBlock.P0() {
				@Override
				public void call() {
					startDownload(true);
				}
			});
			if (dialog == null)
				startDownload(true);
			else
				getHostActivity().pushDialog(dialog);
		}
		else {
			startDownload(false);
		}
	}
	
	private void startDownload(boolean startActivityAfterDownload) {
		assert mTeamName.getText() != null;
	}

	/**
	 * Combines the provider's and activity's themes for the header and background images.
	 */
	private Theme_DEPRECATED getTheme() {
		return Theme_DEPRECATED.mergeThemes(mServiceProvider, mActivity);
	}

	/**
	 * Runs only when a provider is stored. It fetches the providers near the last known
	 * coordinate, finds the stored one by id and validates it, then downloads its details without
	 * images before storing it again.
	 */
	private void checkServiceProvider() {
		if (mServiceProvider != null) {
			showProgressDialog();
			GeoCoordinate coordinate = getServices().getLocationManager().getLastCoordinate();
			mMasterNetworkEngine.getServiceProviderListForLocation(coordinate, new NetworkCallback<List<ServiceProvider_DEPRECATED>>() {
				@Override
				public void call(List<ServiceProvider_DEPRECATED> serviceProviders) {
					// The fragment may have paused before the response arrived, so UI work is
					// skipped.
					if (!isResumed())
						return;
					if (hasError()) {
						hideProgressDialog();
						showNoConnectionDialog();
					}
					else {
						final ServiceProvider_DEPRECATED serviceProvider = findCurrentServiceProvider(serviceProviders);
						// A failed check clears the provider, and outside QR mode the preference
						// too, then rebuilds so the activity button becomes disabled.
						if (!checkServiceProvider(serviceProvider)) {
							hideProgressDialog();
							DEPRECATED_NewActivityFragment.this.setServiceProvider(null);
							DEPRECATED_NewActivityFragment.this.setup(getView());
						}
						else {
							DEPRECATED_ServiceProviderDownloader.builderFor(serviceProvider)
								.backend(mMasterNetworkEngine)
								.ignoreImages(true)
								.callback(new NetworkCallback<ServiceProvider_DEPRECATED>() {
									@Override
									public void call(ServiceProvider_DEPRECATED downloaded) {
										if (!isResumed())
											return;
										hideProgressDialog();
										if (hasError()) {
											showNoConnectionDialog();
										}
										else {
											setServiceProvider(serviceProvider);
											setup(DEPRECATED_NewActivityFragment.this.getView());
										}
									}
								})
								.build()
								.download();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Returns the first listed provider with the same id as the stored one, or null; the caller
	 * only runs this when mServiceProvider is set.
	 */
	private ServiceProvider_DEPRECATED findCurrentServiceProvider(List<ServiceProvider_DEPRECATED> serviceProviders) {
		for (ServiceProvider_DEPRECATED provider : serviceProviders) {
			if (mServiceProvider.getId() == provider.getId())
				return provider;
		}
		
		return null;
	}

	/**
	 * Valid when the provider is listed and can accept clients, and either its passcode is empty
	 * or null or it equals the stored one. For example, stored "abc" against listed "abc" or ""
	 * passes, but against "xyz" it fails.
	 */
	private boolean checkServiceProvider(ServiceProvider_DEPRECATED selectedServiceProvider) {
		return selectedServiceProvider != null
			&& (Helpers.equals(mServiceProvider.getPasscode(), selectedServiceProvider.getPasscode()) || selectedServiceProvider.getPasscode() == null || selectedServiceProvider.getPasscode().length() <= 0)
			&& selectedServiceProvider.canClientJoin()
			;
	}
	
	/**
	 * Persists only outside QR mode, so a QR-driven choice does not overwrite the user's saved
	 * provider.
	 */
	private void setServiceProvider(ServiceProvider_DEPRECATED serviceProvider) {
		if (mQRCode == null)
			Preferences.setSelectedServiceProvider(serviceProvider);
		mServiceProvider = serviceProvider;
	}
	
	/**
	 * Guarded so repeated calls show a single non-cancelable dialog instead of stacking several.
	 */
	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.newInstance(R.string.general_loading);
			mProgressDialog.setCancelable(false);
			getHostActivity().pushDialog(mProgressDialog);
		}
	}
	
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			// Resetting the field lets the next showProgressDialog create a fresh dialog.
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void showNoConnectionDialog() {
		getHostActivity().pushDialog(NoConnectionDialog.dialog(new CallbackBlock.P0() {
			@Override
			public void call() {
				// Closing the no-connection dialog also removes this screen.
				getHostActivity().popFragment(DEPRECATED_NewActivityFragment.this);
			}
		}, null));
	}

	/**
	 * Has an effect only when called before the view is created, because onCreateView and the
	 * first onResume read it.
	 */
	public void setQRCode(SelectActivityQRCode QRCode) {
		mQRCode = QRCode;
	}

	/**
	 * Starts the QR chain: provider list, provider download, activity list, then activity
	 * description. Any failure shows a dialog that pops this fragment.
	 */
	private void selectActivityUsingQRCode() {
		showProgressDialog();
		
		selectServiceProviderUsingQRCode();
	}

	private void selectServiceProviderUsingQRCode() {
		GeoCoordinate coordinate = getServices().getLocationManager().getLastCoordinate();
		mMasterNetworkEngine.getServiceProviderListForLocation(coordinate, new NetworkCallback<List<ServiceProvider_DEPRECATED>>() {
			@Override
			public void call(List<ServiceProvider_DEPRECATED> serviceProviders) {
				if (!isResumed())
					return;
				if (hasError()) {
					showNoConnectionDialogAndPopThisFragment();
				}
				else {
					// A provider that does not match the code, or that cannot accept clients,
					// makes the QR code invalid.
					DEPRECATED_NewActivityFragment.this.mServiceProvider = matchQRCodeToServiceProvider(serviceProviders);
					if (mServiceProvider == null)
						showInvalidActivitySelectionQRDialogAndPopThisFragment();
					else if (!mServiceProvider.canClientJoin())
						showInvalidActivitySelectionQRDialogAndPopThisFragment();
					else
						downloadSelectedServiceProvider();
				}
			}
		});
	}

	private ServiceProvider_DEPRECATED matchQRCodeToServiceProvider(List<ServiceProvider_DEPRECATED> serviceProviders) {
		for (ServiceProvider_DEPRECATED serviceProvider : serviceProviders) {
		}
		return null;
	}

	/**
	 * Downloads the provider's details without images; on success the chain moves on to the
	 * activity lookup.
	 */
	private void downloadSelectedServiceProvider() {
		DEPRECATED_ServiceProviderDownloader.builderFor(mServiceProvider)
			.backend(mMasterNetworkEngine)
			.ignoreImages(true)
			.callback(new NetworkCallback<ServiceProvider_DEPRECATED>() {
				@Override
				public void call(ServiceProvider_DEPRECATED serviceProvider) {
					if (!isResumed())
						return;
					if (hasError()) {
						showNoConnectionDialogAndPopThisFragment();
					}
					else {
						selectActivityDescriptionUsingQRCode();
					}
				}
			})
			.build()
			.download();
	}

	private void selectActivityDescriptionUsingQRCode() {
		GeoCoordinate coordinate = getServices().getLocationManager().getLastCoordinate();
		// The activity engine is built for this lookup and aimed at the chosen provider's server.
		mActivityNetworkEngine = new ActivityNetworkEngine(getHostActivity().getWorkContext());
		mActivityNetworkEngine.setUrl(mServiceProvider.getUrl());
		mActivityNetworkEngine.getActivityListForLocation(coordinate, new NetworkCallback<List<ActivityDescription>>() {
			@Override
			public void call(List<ActivityDescription> activities) {
				if (!isResumed())
					return;
				if (hasError()) {
					showNoConnectionDialogAndPopThisFragment();
				}
				else {
					mActivity = matchQRCodeToActivity(activities);
					if (mActivity == null)
						showInvalidActivitySelectionQRDialogAndPopThisFragment();
					else
						downloadSelectedActivityDescription();
				}
			}

		});
	}

	/**
	 * Returns the first activity the QR code accepts, or null if none match.
	 */
	private ActivityDescription matchQRCodeToActivity(List<ActivityDescription> activities) {
		for (ActivityDescription activity : activities) {
			if (mQRCode.testActivity(activity))
				return activity;
		}
		return null;
	}

	/**
	 * Downloads the full activity description, using the key backend as well; success ends the
	 * chain.
	 */
	private void downloadSelectedActivityDescription() {
		DEPRECATED_ActivityDescriptionDownloader.builderFor(mActivity)
			.backend(mActivityNetworkEngine)
			.keyBackend(getServices().getKeyBackend())
			.callback(new NetworkCallback<ActivityDescription>() {
				@Override
				public void call(ActivityDescription activity) {
					if (!isResumed())
						return;
					if (hasError()) {
						showNoConnectionDialogAndPopThisFragment();
					}
					else {
						showActivityDescriptionForQRCode();
					}
				}
			})
			.build()
			.download();
	}

	private void showActivityDescriptionForQRCode() {
		// Last step of the QR chain; the progress dialog shown at its start is dismissed here.
		hideProgressDialog();
		
		// Clear the passcode
		mServiceProvider.setPasscode(null);
	}

	/**
	 * Whatever button the user presses, the fragment is popped, since no valid selection could be
	 * made.
	 */
	private void showInvalidActivitySelectionQRDialogAndPopThisFragment() {
		getHostActivity().pushDialog(new SimpleDialog.Builder()
			.text(R.string.new_activity_invalid_qr)
			.callback(new CallbackBlock.P2<SimpleDialog, Boolean>() {
				@Override
				public void call(SimpleDialog dialog, Boolean ok) {
					getHostActivity().popFragment(DEPRECATED_NewActivityFragment.this);
				}
			})
			.build());
	}

	private void showNoConnectionDialogAndPopThisFragment() {
		showNoConnectionDialog();
	}

}
