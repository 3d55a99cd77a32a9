/*
 * Reuses the saved activity page, limited to activities with status Ongoing, with its own
 * empty-list text.
 */
package fi.fennovo.goteam.client.fragments.main_menu;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.runtime.ActivityData;

/**
 * Main menu page for showing ongoing activities.
 */
public class OngoingActivityPageFragment extends SavedActivityPageFragment {

    public OngoingActivityPageFragment() {
        // The status is set in the constructor, so it is in place before any lifecycle call.
        setActivityStatus(ActivityData.ActivityStatus.Ongoing);
    }

    @Override
    protected String textForNoItems() {
        return getString(R.string.my_activities_no_ongoing);
    }

}
