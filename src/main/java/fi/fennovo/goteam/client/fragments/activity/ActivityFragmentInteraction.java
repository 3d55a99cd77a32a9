/*
 * Contract for creating a fragment of a given class and for displaying a fragment, typed to the
 * fragment passed.
 */
package fi.fennovo.goteam.client.fragments.activity;

import android.support.v4.app.Fragment;

public interface ActivityFragmentInteraction {

    <T extends Fragment> T createView(Class<? extends T> type);

    <T extends Fragment> T showView(T fragment);

}
