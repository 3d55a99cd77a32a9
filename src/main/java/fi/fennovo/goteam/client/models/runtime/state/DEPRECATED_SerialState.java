/*
 * Pairs a model string with a map of state change data, built through the no-argument constructor
 * and setters or through the two-argument constructor that sets both fields.
 */
package fi.fennovo.goteam.client.models.runtime.state;

import java.util.Map;

public class DEPRECATED_SerialState {
    private String model;
    private Map<String, Object> stateChangeData;

    /**
     * Leaves both fields null until set.
     */
    public DEPRECATED_SerialState() {}
    public DEPRECATED_SerialState(String model, Map<String, Object> stateChangeData) {
        this.model = model;
        this.stateChangeData = stateChangeData;
    }

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }

    public Map<String, Object> getStateChangeData() { return stateChangeData; }
    public void setStateChangeData(Map<String, Object> stateChangeData) { this.stateChangeData = stateChangeData; }
}
