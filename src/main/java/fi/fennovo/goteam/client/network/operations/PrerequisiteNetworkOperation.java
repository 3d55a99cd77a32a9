package fi.fennovo.goteam.client.network.operations;

import fi.fennovo.goteam.client.Helpers;

/**
 * An operation that has to run before another, identified by prerequisiteId.
 */
public class PrerequisiteNetworkOperation extends NetworkOperation {
    public String prerequisiteId;
    public boolean isGlobal;

    public PrerequisiteNetworkOperation(String prerequisiteId) {
        this.prerequisiteId = prerequisiteId;
        // Every new prerequisite starts out as global.
        isGlobal = true;
    }

    @Override
    public boolean equals(Object o) {
        // If the object is compared with itself then return true
        if (this == o) {
            return true;
        }

        /* Check if o is an instance of PrerequisiteNetworkOperation or not
          "null instanceof [type]" also returns false */
        if (!(o instanceof PrerequisiteNetworkOperation)) {
            return false;
        }

        // typecast o to PrerequisiteNetworkOperation so that we can compare data members
        PrerequisiteNetworkOperation cmp = (PrerequisiteNetworkOperation) o;

        // Only prerequisiteId counts, so two operations with different urls but the same id are
        // equal.
        return Helpers.equals(this.prerequisiteId, cmp.prerequisiteId);
    }
}
