/*
 * Base for fragments that show one activity view: it holds a typed view model and a weak reference
 * to a host implementing ActivityInteraction. The protected accessors forward to that host and
 * return null once it has been collected. The host comes from setHostFragment or, if still unset
 * in onCreate, from the parent fragment. onResume then calls the updateTexts hook with the
 * fragment's view so subclasses can fill their texts.
 */
package fi.fennovo.goteam.client.fragments.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import fi.fennovo.goteam.client.keys.IKeyManager;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.models.runtime.view.ViewModel;
import fi.fennovo.goteam.client.persistence.IBinaryDataProvider;
import fi.fennovo.goteam.client.protocols.ViewManager;
import fi.fennovo.goteam.client.themes.ITheme;

import java.lang.ref.WeakReference;

public abstract class ActivityViewFragment<T extends ViewModel> extends
		Fragment {
	/**
	 * Weak, so this fragment does not keep its host alive. It is null until setHostFragment or
	 * onCreate assigns it, and the accessors and getHostFragment dereference it, so one of those
	 * must run first.
	 */
	private WeakReference<ActivityInteraction> mHostFragment;
	private T mModel;

	public T getModel() {
		return mModel;
	}

	public void setModel(T model) {
		mModel = model;
	}

	protected boolean needsRecreateToUpdate() {
		return true;
	}

	protected ActivityData getActivityData() {
		ActivityInteraction host = mHostFragment.get();
		return host == null ? null : host.getActivityData();
	}

	protected Activity getActivity_() {
		ActivityInteraction host = mHostFragment.get();
		return host == null ? null : host.getActivity_();
	}

	protected IBinaryDataProvider getDataProvider() {
		ActivityInteraction host = mHostFragment.get();
		return host == null ? null : host.getDataProvider();
	}

	protected IKeyManager getKeyManager() {
		ActivityInteraction host = mHostFragment.get();
		return host == null ? null : host.getKeyManager();
	}

	protected ITheme getTheme() {
		ActivityInteraction host = mHostFragment.get();
		return host == null ? null : host.getTheme();
	}

	protected void updateTexts(View root) {
	}

	public ActivityInteraction getHostFragment() {
		return mHostFragment.get();
	}

	public void setHostFragment(ActivityInteraction fragment) {
		this.mHostFragment = new WeakReference<ActivityInteraction>(fragment);
	}

	public boolean getAllowImageSharing(){
		return false;
	}

	public boolean getPlayAudioAutomatically(){
		return false;
	}

	public abstract ViewManager.ViewId getViewId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An explicitly set host wins; otherwise the parent fragment is cast, which throws
		// ClassCastException if it does not implement ActivityInteraction.
		if (mHostFragment == null && this.getParentFragment() != null) {
			mHostFragment = new WeakReference<ActivityInteraction>(
					(ActivityInteraction) this.getParentFragment());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// getView() is null if no view was created; the base updateTexts ignores its argument.
		updateTexts(getView());
	}
}
