/*
 * Holds key bookkeeping as plain mutable state: a set of grant strings, a fetch counter, three
 * lists of key ids and two change timestamps. Getters hand out the live collections, so a caller
 * that adds to a returned list changes this object directly. Setters swap in the caller's
 * collection as given.
 */
package fi.fennovo.goteam.client.models.runtime.keys;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KeyData {
    /**
     * Starts empty rather than null, so callers can add or query without a null check until a
     * setter passes in null.
     */
    private Set<String> usedGrants = new HashSet<String>();
    private int numControllerKeyGrantsFetched;
    private List<Long> shownKeyIds = new ArrayList<Long>();
    private List<Long> clanKeyIds = new ArrayList<Long>();
    private List<Long> activityKeyIds = new ArrayList<Long>();
    /**
     * Both timestamps start at 0 until set, and nothing here updates them when the matching id
     * lists change.
     */
    private long latestClanKeyChangeTimestamp;
    private long latestActivityKeyChangeTimestamp;

    public Set<String> getUsedGrants() { return usedGrants; }

    public void setUsedGrants(Set<String> usedGrants) { this.usedGrants = usedGrants; }

    public int getNumControllerKeyGrantsFetched() { return numControllerKeyGrantsFetched; }

    public void setNumControllerKeyGrantsFetched(int numControllerKeyGrantsFetched) { this.numControllerKeyGrantsFetched = numControllerKeyGrantsFetched; }

    public List<Long> getShownKeyIds() { return shownKeyIds; }

    public void setShownKeyIds(List<Long> shownKeyIds) { this.shownKeyIds = shownKeyIds; }

    public List<Long> getClanKeyIds() { return clanKeyIds; }

    public void setClanKeyIds(List<Long> clanKeyIds) { this.clanKeyIds = clanKeyIds; }

    public List<Long> getActivityKeyIds() { return activityKeyIds; }

    public void setActivityKeyIds(List<Long> activityKeyIds) { this.activityKeyIds = activityKeyIds; }

    public long getLatestClanKeyChangeTimestamp() { return latestClanKeyChangeTimestamp; }

    public void setLatestClanKeyChangeTimestamp(long latestClanKeyChangeTimestamp) { this.latestClanKeyChangeTimestamp = latestClanKeyChangeTimestamp; }

    public long getLatestActivityKeyChangeTimestamp() { return latestActivityKeyChangeTimestamp; }

    public void setLatestActivityKeyChangeTimestamp(long latestActivityKeyChangeTimestamp) { this.latestActivityKeyChangeTimestamp = latestActivityKeyChangeTimestamp; }
}
