/*
 * View model listing connections, with a separate set marking which of them can be selected, plus
 * an instructions string.
 */
package fi.fennovo.goteam.client.models.runtime.view;

import fi.fennovo.goteam.client.models.backend.activity.Connection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectionSelectionViewModel extends ViewModel {

    private List<Connection> mConnections = new ArrayList<Connection>();
    /**
     * Being a HashSet, membership depends on Connection's equals and hashCode, and nothing here
     * checks that its entries also appear in the connections list.
     */
    private Set<Connection> mSelectableConnections = new HashSet<Connection>();
    private String mInstructions;

    public ConnectionSelectionViewModel() {}

    public List<Connection> getConnections() { return mConnections; }
    public void setConnections(List<Connection> value) { mConnections = value; }

    public Set<Connection> getSelectableConnections() { return mSelectableConnections; }
    public void setSelectableConnections(Set<Connection> value) { mSelectableConnections = value; }

    public String getInstructions() { return mInstructions; }
    public void setInstructions(String value) { mInstructions = value; }
}
