/*
 * A bean wrapping a string-keyed map of arbitrary values; the no-argument constructor and accessor
 * pair let a JSON mapper fill and read it.
 */
package fi.fennovo.goteam.client.models;

import java.util.Map;

/**
 * Persists a state's change data. The map may be null, and its values come back as plain JSON
 * types.
 */
public class DictionaryModel {

    private Map<String, Object> dict;

    public DictionaryModel() {
    }

    public Map<String, Object> getDict() {
        return dict;
    }

    public void setDict(Map<String, Object> dict) {
        this.dict = dict;
    }
}
