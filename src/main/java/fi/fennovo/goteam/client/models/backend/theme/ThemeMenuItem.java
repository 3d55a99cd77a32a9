/*
 * Describes one home page tile: its type, label, looks and link target. All fields are plain
 * values with no validation, and every setter accepts null.
 */
package fi.fennovo.goteam.client.models.backend.theme;

/**
 * One tile of the home page. Null colours and image inherit from the theme; the ids are set only
 * for the link types that use them.
 */
public class ThemeMenuItem {

    /**
     * The type decides which of url, activityId, activityServerId and serverGroupId the tile
     * carries.
     */
    public enum Type {
        SearchActivity,
        ScanQrCode,
        WebLink,
        ActivityLink,
        ServerGroupLink
    }

    private Type type;
    private String text;
    private String imageUrl;
    /**
     * Colours are kept as strings and not parsed here.
     */
    private String backgroundColor;
    private String textColor;
    private String url;
    /**
     * A Long rather than a long, so an unused id can stay null.
     */
    private Long activityId;
    private Long activityServerId;
    private Long serverGroupId;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public Long getActivityServerId() {
        return activityServerId;
    }

    public void setActivityServerId(Long activityServerId) {
        this.activityServerId = activityServerId;
    }

    public Long getServerGroupId() {
        return serverGroupId;
    }

    public void setServerGroupId(Long serverGroupId) {
        this.serverGroupId = serverGroupId;
    }
}
