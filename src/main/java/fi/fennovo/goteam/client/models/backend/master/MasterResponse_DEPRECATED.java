/*
 * Wraps the list of service providers in the deprecated master response. The list is stored and
 * returned as given.
 */
package fi.fennovo.goteam.client.models.backend.master;

import java.util.List;

public class MasterResponse_DEPRECATED {

    private List<ServiceProvider_DEPRECATED> servers;

    public List<ServiceProvider_DEPRECATED> getServers() {
        return servers;
    }

    public void setServers(List<ServiceProvider_DEPRECATED> servers) {
        this.servers = servers;
    }
}
