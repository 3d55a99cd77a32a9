/*
 * Describes one menu bar button as a type plus an optional url.
 */
package fi.fennovo.goteam.client.models.backend.theme;

/**
 * One button of the main menu bar; the url is used by WebLink.
 */
public class ThemeBarItem {

    public enum Type {
        Settings,
        WebLink
    }

    private Type type;
    /**
     * May be null; no check ties it to the type.
     */
    private String url;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
