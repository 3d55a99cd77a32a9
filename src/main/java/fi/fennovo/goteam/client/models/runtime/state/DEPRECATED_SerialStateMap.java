/*
 * Maps string keys to serial state entries; the map starts empty and the setter replaces it with
 * the caller's map.
 */
package fi.fennovo.goteam.client.models.runtime.state;

import java.util.HashMap;
import java.util.Map;

public class DEPRECATED_SerialStateMap {
    private Map<String, DEPRECATED_SerialState> states = new HashMap<String, DEPRECATED_SerialState>();
    public Map<String, DEPRECATED_SerialState> getStates() { return states; }
    public void setStates(Map<String, DEPRECATED_SerialState> states) { this.states = states; }
}
