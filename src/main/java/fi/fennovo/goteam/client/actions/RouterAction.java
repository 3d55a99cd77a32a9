package fi.fennovo.goteam.client.actions;

import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.utilities.OfflineRouter;

/**
 * A specialized base class for actions that use the OfflineRouter
 */
public abstract class RouterAction extends Action {

    protected OfflineRouter mOfflineRouter = null;

    @Override
    public void setActivityData(ActivityData activityData) {
        super.setActivityData(activityData);
        updateOfflineRouter();
    }

    @Override
    public void setActivity(Activity activity) {
        super.setActivity(activity);
        updateOfflineRouter();
    }

    /**
     * Once both fields are set, the router is rebuilt on every call to either setter. It receives
     * mKeyManager as it is at that moment, which is null if that setter has not run yet.
     */
    private void updateOfflineRouter() {
        // Only create a new router when both activity data and activity instances are available
        if (mActivityData != null && mActivity != null) {
            mOfflineRouter = new OfflineRouter(mActivityData, mActivity, mKeyManager);
        }
    }
}
