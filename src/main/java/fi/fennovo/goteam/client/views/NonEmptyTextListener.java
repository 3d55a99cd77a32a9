/*
 * Watches a text field and enables or disables a set of views according to whether the text is
 * empty. afterTextChanged decides, and enable applies the result, so a subclass can override
 * enable to react differently.
 */
package fi.fennovo.goteam.client.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import fi.fennovo.goteam.client.Helpers;

/**
 * Enables the given views while the watched text is not empty. Override enable to react otherwise.
 */
public class NonEmptyTextListener implements TextWatcher {

    /**
     * The varargs array is kept as given.
     */
    private final View[] mViews;

    public NonEmptyTextListener(View... views) {
        mViews = views;
    }

    /**
     * Subclasses may override this; calling super keeps the default enabling of the views.
     */
    public void enable(boolean enable) {
        Helpers.enable(enable, mViews);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs only after an edit, so the views keep their state until the text first changes.
        enable(s != null && s.length() > 0);
    }
}
