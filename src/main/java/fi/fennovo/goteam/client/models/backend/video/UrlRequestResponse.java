/*
 * Carries the code returned for a video upload URL request.
 */
package fi.fennovo.goteam.client.models.backend.video;

/**
 * Answer to a video upload URL request; the code identifies the upload.
 */
public class UrlRequestResponse {

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
