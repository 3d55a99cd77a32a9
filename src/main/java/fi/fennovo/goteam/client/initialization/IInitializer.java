/*
 * Contract for starting and stopping the app's services. initializeApp yields a promise of a
 * Result, getPromise returns that promise later, destroyApp tears the services down, and the
 * instance-state pair restores state without fetching again.
 */
package fi.fennovo.goteam.client.initialization;

import android.os.Bundle;

import fi.fennovo.goteam.client.models.backend.master.MasterInfo;
import fi.fennovo.goteam.client.models.backend.theme.Theme;
import fi.fennovo.goteam.client.utilities.Promise;

public interface IInitializer {
    public static class Result {
        public MasterInfo masterInfo;
        public Theme mobileAppTheme;
        public Theme serverGroupTheme;
    }

    Promise initializeApp(IServiceHolder serviceHolder);

    Promise getPromise();

    void destroyApp(IServiceHolder serviceHolder);

    boolean isDone();

    void saveInstanceState(Bundle outState);

    void restoreInstanceState(Bundle savedInstanceState, IServiceHolder serviceHolder);

}
