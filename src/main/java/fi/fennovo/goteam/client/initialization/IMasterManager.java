/*
 * Gives master info either through a promise-based fetch or from a cache that may be empty.
 */
package fi.fennovo.goteam.client.initialization;

import fi.fennovo.goteam.client.models.backend.master.MasterInfo;
import fi.fennovo.goteam.client.utilities.Promise;

public interface IMasterManager {
    Promise getMasterInfo();

    MasterInfo getCachedMasterInfo();
}
