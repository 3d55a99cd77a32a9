/*
 * Holds an image or audio element's identifier and, when a photo is sent, its bytes as a data URI.
 * initWithRawData sets the id and identifier from a chunk, keeping a URL as it is and otherwise
 * naming the local file by the chunk id. load fills data separately, so identifier and data can be
 * set in either order.
 */
package fi.fennovo.goteam.client.models.backend.task_element_data;

import android.util.Base64;

import fi.fennovo.goteam.client.models.backend.activity.DataChunk;
import fi.fennovo.goteam.client.models.runtime.BinData;

/**
 * An image or audio clip. The identifier is either an http(s) URL or the name of the local data
 * file: the chunk id in decimal, or "<elementId>_answer_<millis>" for a photo answer.
 */
public class MultimediaTaskElementData extends TaskElementData {

    /**
     * The chunk id from initWithRawData; it also becomes the identifier when the raw data is not a
     * URL.
     */
    private Long id;
    private String identifier;
    /**
     * Only load or setData fill this; it stays null otherwise.
     */
    private String data;

    public MultimediaTaskElementData() {
    }

    public MultimediaTaskElementData(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public TaskElementData initWithRawData(DataChunk chunk) {
        id = chunk.getId();
        identifier = chunk.getRawData();
        // Anything but a URL is the downloaded file, named by the chunk id.
        if (!isUrl()) {
            // For example, a chunk with id 17 and raw data "clip.mp3" ends with identifier "17". A
            // null id leaves the identifier null, and isUrl is then false.
            identifier = id != null ? id.toString() : null;
        }
        return this;
    }

    public boolean isUrl() {
        return identifier != null && (identifier.startsWith("http://") || identifier.startsWith("https://"));
    }

    /**
     * Embeds the bytes for upload as a data URI, e.g. "data:image/jpeg;base64,/9j/...".
     */
    public void load(BinData bin, String mime) {
        // NO_WRAP keeps the base64 text on one line, so the URI holds no line breaks.
        data = "data:" + mime + ";base64," + Base64.encodeToString(bin.getData(), Base64.NO_WRAP);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
