/*
 * Lists saved activities that have the Finished status. Selecting one pushes a
 * FinishedActivityFragment onto the host activity's stack and gives it the chosen descriptor.
 */
package fi.fennovo.goteam.client.fragments.main_menu;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.fragments.FinishedActivityFragment;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.models.runtime.ActivityDescriptor;

public class FinishedActivityPageFragment extends SavedActivityPageFragment {
    public FinishedActivityPageFragment() {
        setActivityStatus(ActivityData.ActivityStatus.Finished);
    }

    @Override
    protected void itemSelected(ActivityDescriptor descriptor) {
        FinishedActivityFragment fragment = getHostActivity().pushFragment(FinishedActivityFragment.class);
        // The descriptor is handed over after the push, on the instance that pushFragment returns.
        fragment.setActivityDescriptor(descriptor);
    }

    @Override
    protected String textForNoItems() {
        return getString(R.string.my_activities_no_finished);
    }
}
