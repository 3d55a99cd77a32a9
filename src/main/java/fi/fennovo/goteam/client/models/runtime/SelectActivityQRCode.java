package fi.fennovo.goteam.client.models.runtime;

import android.webkit.URLUtil;

import fi.fennovo.goteam.client.models.backend.activity.ActivityDescription;
import fi.fennovo.goteam.client.models.backend.master.ActivityServer;
import fi.fennovo.goteam.client.models.backend.master.MasterInfo;
import fi.fennovo.goteam.client.models.backend.master.ServerGroup;

/**
 * The class handles QR code parsing and matching.
 * The matching is done against information in MasterInfo.
 *
 */
public class SelectActivityQRCode {
    // Server information in the QR code.
    // This can be either a long ServerGroup id, or
    // a String server URL
    private Object serverInfo = null;

    // The activity QRkey
    private String qrKey = null;

    // Require parsing using static factory method only
    private SelectActivityQRCode()
    {
    }

    /**
     * Find activity description matching the server information and qr key from QR code from master masterInfo
     * @return activity description, or null if matching activity not found
     */
    public ActivityDescription findActivityFromInfo(MasterInfo masterInfo) {
        // loop through all server groups in master masterInfo
        for (ServerGroup serverGroup : masterInfo.getMobileApp().getServerGroups()) {
            // we will try to match the server group only if the qr code content is also number (instead of text)
            if (getServerInfo() instanceof Long) {

                // test if current server group id matches the server group QR code contained
                if (!testServerGroup(serverGroup))
                    continue;
            } else if (getServerInfo() instanceof String) { // we will try to match the server url only if url is defined in server group

                // test if current server group matches the server URL contained in the QR code
                if (serverGroup.getLegacyQrCodeServerUrls() != null &&
                        !serverGroup.getLegacyQrCodeServerUrls().isEmpty() &&
                        !testServerGroupUrls(serverGroup))
                    continue;
            }

            // loop through the servers contained in this server group
            for (ActivityServer activityServer : serverGroup.getActivityServers()) {
                // test if activity server is online and running activities match QR code activity
                if (activityServer.isOnline()) {

                    // match server only if qrcode is text and legacy qr code servers are not defined
                    if ((getServerInfo() instanceof String) && (serverGroup.getLegacyQrCodeServerUrls() == null || serverGroup.getLegacyQrCodeServerUrls().isEmpty())) {
                        // for backward compatibility we need to test the address matching when QR code contains an address

                        if (!testActivityServer(activityServer)) {
                            // Skips only this server; other servers in the same group are still
                            // checked.
                            continue;
                        }
                    }

                    // loop through all currently declared activities on this server
                    for (ActivityDescription activityDescription : activityServer.getRunningActivities()) {

                        // test if current activity matches the activity QR code contained
                        if (testActivity(activityDescription)) {
                            // activity is found: return the description
                            return activityDescription;
                        }
                    }
                }
            }
        }

        // activity not found
        return null;
    }

    /**
     * Parse the QR code into SelectActivityQRCode object instance.
     * @param qrCode QR code string to be parsed
     * @return parsed object instance, or null if QR code string does not contain valid data
     */
    public static SelectActivityQRCode parseQRCode(String qrCode) {
        // parse and match; we expect the QR code string to be in format {activity QR key},{server information}
        if (qrCode == null || qrCode.length() == 0)
            return null;

        // object to be populated during parsing
        SelectActivityQRCode result = new SelectActivityQRCode();

        // find comma that separates server information and activity QR key
        int commaPos = qrCode.indexOf(',');

        // require comma to be found
        if (commaPos <= 0)
            return null;

        // parse the activity QR key; this is the part of qr code before comma
        result.qrKey = qrCode.substring(0, commaPos);

        // parse the server information; part of string after comma
        String serverInfo = qrCode.substring(commaPos + 1);

        // parse the server information as a long server group id at first;
        try {
            // A numeric server part becomes a Long server group id. For example, "abc,42" gives
            // qrKey "abc" and serverInfo 42L. Only the first comma splits the string, so later
            // commas stay in the server part.
            result.serverInfo = Long.parseLong(serverInfo);

        } catch (NumberFormatException e) {
            // failed
            // check if stuff is actually server address
            if (!serverInfo.startsWith("http://") && !serverInfo.startsWith("https://")) {
                // Make sure that server info contains preamble
                serverInfo = "http://" + serverInfo;
            }

            // validate server info as url
            if (!URLUtil.isHttpUrl(serverInfo) && !URLUtil.isHttpsUrl(serverInfo))
                return null;
            result.serverInfo = serverInfo;
        }

        // all fine: return the parsed value.
        return result;
    }

    /**
     * Compare activity server url and the one in QR code
     * @param activityServer activity server instance to be tested
     * @return true if the activity server url matches the one in QR code
     */
    public boolean testActivityServer(ActivityServer activityServer) {
        if (getServerInfo() instanceof Long) {
            // A server group id: the group's server that runs the activity matches.
            for (ActivityDescription activityDescription : activityServer.getRunningActivities())
                if (activityServer.isOnline() && testActivity(activityDescription)) return true;
            return false;
        }
        String activityServerResult = ((String)this.getServerInfo()).replace("/","").replace(":8080","");
        String activityServerIp = activityServer.getUrl().replace("/","").replace(":8080","");

        return activityServerResult.equals(activityServerIp);
    }

    private boolean testServerGroupUrls(ServerGroup serverGroup) {
        for (String legacyQrcodeServer : serverGroup.getLegacyQrCodeServerUrls()) {
            // Uses the same normalization as testActivityServer, so legacy URLs match by the same
            // rules.
            String activityServerResult = ((String)this.getServerInfo()).replace("/","").replace(":8080","");
            String activityServerIp = legacyQrcodeServer.replace("/","").replace(":8080","");

            if ( activityServerResult.equals(activityServerIp))
            {
                return true;
            }
        }

        // Returns false for an empty list. findActivityFromInfo only calls this when the list is
        // non-empty.
        return false;
    }

    /**
     * Compare server group id and id in QR code
     * @param activityServerGroup server group instance to be tested
     * @return true if the server group id matches the one in QR code
     */
    private boolean testServerGroup(ServerGroup activityServerGroup) {
        // serverInfo holds a Long. Long.equals is true only for another Long of the same value, so
        // the group id must box to Long to match.
        return getServerInfo().equals(activityServerGroup.getId());
    }

    /**
     * Compare activity QR key and the one in QR code
     * @param activityDescription activity instance to be tested
     * @return true if the activity QR key matches the one in QR code
     */
    public boolean testActivity(ActivityDescription activityDescription) {
        // Both keys are trimmed so surrounding whitespace does not prevent a match; letter case
        // still matters.
        String qrCodeKey = getQrKey().trim();
        String activityQrKey = activityDescription.getQrkey().trim();
        return qrCodeKey.equals(activityQrKey);
    }

    /**
     * @return extracted server information in the QR code
     */
    public Object getServerInfo() {
        // Either a Long or a String. It is never null on an instance, because parseQRCode is the
        // only way to create one and it always sets this or returns null.
        return serverInfo;
    }

    /**
     * @return extracted qr key in the QR code
     */
    public String getQrKey() {
        return qrKey;
    }
}
