/*
 * A bean holding two version strings, the server's own and the lowest client version it accepts,
 * both kept as text for callers to compare.
 */
package fi.fennovo.goteam.client.models.backend.master;

/**
 * Dotted version numbers of an activity server and of the oldest client it accepts.
 */
public class ServerVersionInfo {

    private String serverVersion;
    private String minClientVersion;

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getMinClientVersion() {
        return minClientVersion;
    }

    public void setMinClientVersion(String minClientVersion) {
        this.minClientVersion = minClientVersion;
    }
}
