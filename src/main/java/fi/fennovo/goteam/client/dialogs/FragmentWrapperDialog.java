/*
 * Hosts a single fragment of type T inside a full-screen dialog. When the dialog starts, the child
 * fragment manager places the fragment in the layout's container, and the hosted fragment is then
 * read back from that manager.
 */
package fi.fennovo.goteam.client.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.fragments.BaseFragment;

public class FragmentWrapperDialog<T extends BaseFragment> extends FullScreenDialog {
    private T wrappedFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_dialog_fragment_wrapper, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        FragmentManager fm = getChildFragmentManager();
        if (wrappedFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.dialog_fragment_wrapper, wrappedFragment);
            // Allows the commit even if the state was already saved.
            transaction.commitAllowingStateLoss();
        }
        // Takes the first child fragment as the wrapped one, which restores the reference when the
        // field is null, for instance after the dialog is recreated; the cast to T is unchecked.
        if (fm.getFragments() != null)
            wrappedFragment = (T) fm.getFragments().get(0);
    }

    public T getWrappedFragment() {
        return wrappedFragment;
    }

    public void setWrappedFragment(T wrappedFragment) {
        this.wrappedFragment = wrappedFragment;
    }

}
