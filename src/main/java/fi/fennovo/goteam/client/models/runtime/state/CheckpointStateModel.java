/*
 * Extends task state with one flag, false by default, recording whether the correct supervisor
 * password was entered.
 */
package fi.fennovo.goteam.client.models.runtime.state;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CheckpointStateModel extends TaskStateModel {
    private boolean correctSupervisorPasswordEntered = false;

    /**
     * Pins the JSON property name to the field's name for Jackson.
     */
    @JsonProperty("correctSupervisorPasswordEntered")
    public boolean isCorrectSupervisorPasswordEntered() {
        return correctSupervisorPasswordEntered;
    }

    public void setCorrectSupervisorPasswordEntered(boolean value) {
        this.correctSupervisorPasswordEntered = value;
    }
}
