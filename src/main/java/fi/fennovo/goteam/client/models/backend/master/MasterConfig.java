/*
 * Holds the base URLs of the key, file and theme servers and the chat service, which MasterInfo
 * carries as its config. The setters do no checks, so any field may be null.
 */
package fi.fennovo.goteam.client.models.backend.master;

public class MasterConfig {
    private String keyServerUrl;
    private String fileServerUrl;
    private String themeServerUrl;
    private String chatServiceUrl;

    public String getKeyServerUrl() {
        return keyServerUrl;
    }

    public void setKeyServerUrl(String keyServerUrl) {
        this.keyServerUrl = keyServerUrl;
    }

    public String getFileServerUrl() {
        return fileServerUrl;
    }

    public void setFileServerUrl(String fileServerUrl) {
        this.fileServerUrl = fileServerUrl;
    }

    public String getThemeServerUrl() {
        return themeServerUrl;
    }

    public void setThemeServerUrl(String themeServerUrl) {
        this.themeServerUrl = themeServerUrl;
    }

    public String getChatServiceUrl() {
        return chatServiceUrl;
    }

    public void setChatServiceUrl(String chatServiceUrl) {
        this.chatServiceUrl = chatServiceUrl;
    }
}
