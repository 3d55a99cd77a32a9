/*
 * Lists saved activities that have the Preloaded status. Each item gets an icon that shows whether
 * it can be entered: a lock for a passcode, a key_ok or key_red icon depending on whether the key
 * manager finds the player's keys satisfy the item's required key expression, or no icon.
 */
package fi.fennovo.goteam.client.fragments.main_menu;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.models.runtime.ActivityDescriptor;

public class DownloadedActivityPageFragment extends SavedActivityPageFragment {
    public DownloadedActivityPageFragment() {
        setActivityStatus(ActivityData.ActivityStatus.Preloaded);
    }

    @Override
    protected int iconResIdForItem(ActivityDescriptor item) {
        // A non-empty passcode takes precedence, so an item with both a passcode and a key
        // expression shows only the lock. Empty strings count as absent.
        if (item.getPasscode() != null && item.getPasscode().length() > 0) {
            return R.drawable.lock;
        } else if (item.getRequiredKeyExpression() != null && item.getRequiredKeyExpression().length() > 0) {
            boolean hasKeys = getServices().getKeyManager().testExpression(item.getRequiredKeyExpression()).getResult();
            return hasKeys ? R.drawable.key_ok : R.drawable.key_red;
        } else {
            return 0;
        }
    }

    @Override
    protected String textForNoItems() {
        return getString(R.string.my_activities_no_downloaded);
    }
}
