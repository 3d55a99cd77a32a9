/*
 * Base class for the app's dialog fragments. It removes the title bar, sets the dialog width on
 * start and on configuration changes, and exposes the host activity as FragmentInteraction and
 * IServices. Dismissal is deferred: a dismiss requested while the fragment is not resumed is
 * remembered and carried out on the next onResume. The close callbacks run once, after the first
 * real dismiss, and are then cleared.
 */
package fi.fennovo.goteam.client.dialogs;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.fragments.FragmentInteraction;
import fi.fennovo.goteam.client.fragments.IBaseFragment;
import fi.fennovo.goteam.client.initialization.IServices;
import fi.fennovo.goteam.client.protocols.CallbackBlock;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDialog extends DialogFragment implements IBaseFragment {
    private final List<CallbackBlock<BaseDialog>> mCloseCallbacks = new ArrayList<>();
    /**
     * Set by the first dismiss request, even when the dialog cannot close yet.
     */
    private boolean mDismissCalled = false;
    /**
     * Set once super.dismiss has actually run, so the dismiss and the callbacks never run twice.
     */
    private boolean mDismissed = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        setupSize();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTexts();
        // Completes a dismiss that was requested while the fragment was not resumed.
        if(mDismissCalled) {
            doDismiss();
        }
    }

    @Override
    public void dismiss() {
        if(!mDismissCalled) {
            mDismissCalled = true;
            // Outside the resumed state the dismiss waits for onResume. Later calls are ignored
            // because mDismissCalled is already set.
            if (isResumed()) {
                doDismiss();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupSize();
    }

    public void updateTexts() { }

    protected void setupSize() {
        Helpers.setWidth(getDialog());
    }

    @Override
    public FragmentInteraction getHostActivity() {
        // The cast throws ClassCastException if the hosting activity does not implement
        // FragmentInteraction; getServices likewise needs IServices.
        return (FragmentInteraction)getActivity();
    }

    @Override
    public IServices getServices() {
        return (IServices)getActivity();
    }

    @Override
    public boolean onBackEvent() {
        return false;
    }

    public void addCloseCallback(CallbackBlock<BaseDialog> callback) {
        mCloseCallbacks.add(callback);
    }

    private void doDismiss() {
        if(!mDismissed) {
            super.dismiss();
            mDismissed = true;

            for (CallbackBlock<BaseDialog> callback : mCloseCallbacks) {
                callback.call(this);
            }
            // Cleared so the callbacks are not held after the dialog has closed.
            mCloseCallbacks.clear();
        }
    }

    //
    // Utilities
    //

    public static int parseColor(String color) {
        return Helpers.parseColor(color);
    }

    public void setBackgroundColorForView(View view, String colorCode) {
        Helpers.setBackgroundColorForView(view, colorCode);
    }

    public void setBackgroundColorForView(View view, int color) {
        Helpers.setBackgroundColorForView(view, color);
    }



}
