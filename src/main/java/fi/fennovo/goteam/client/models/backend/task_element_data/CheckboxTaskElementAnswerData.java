/*
 * Keeps the checked indexes in a list, in the order they were checked. setIndex is the path that
 * adds and removes them. initWithRawData reads the element's JSON through rawJson from the base
 * class and passes each array entry to setIndex.
 */
package fi.fennovo.goteam.client.models.backend.task_element_data;

import com.fasterxml.jackson.databind.JsonNode;

import fi.fennovo.goteam.client.models.backend.activity.DataChunk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The checked option indexes of a checkbox or radio group answer, each at most once.
 */
public class CheckboxTaskElementAnswerData extends TaskElementData implements Iterable<Integer> {

    private List<Integer> indexes = new ArrayList<Integer>();

    /**
     * The raw data is a JSON array of checked indexes, e.g. [0,2], or of one flag per option,
     * e.g. [true,false,true].
     */
    @Override
    public TaskElementData initWithRawData(DataChunk chunk) {
        // i counts array positions and matters only for boolean entries, where the position is the
        // option index.
        int i = 0;
        for (JsonNode value : rawJson(chunk)) {
            if (value.isBoolean()) {
                // For example, [true,false,true] checks 0 and 2, and a false entry unchecks its
                // own position.
                setIndex(i, value.asBoolean());
            } else {
                // A number is the index itself: [0,2] checks 0 and 2, and a number that appears
                // twice is checked only once.
                setIndex(value.asInt(), true);
            }
            i++;
        }
        return this;
    }

    public boolean isEmpty() {
        return indexes.isEmpty();
    }

    public int size() {
        return indexes.size();
    }

    public boolean isIndexChecked(int index) {
        return indexes.contains(index);
    }

    public void setIndex(int index, boolean checked) {
        if (!checked) {
            // Integer.valueOf makes this call remove(Object); remove(int) would instead drop
            // whatever entry sits at that list position.
            indexes.remove(Integer.valueOf(index));
        } else if (!isIndexChecked(index)) {
            indexes.add(index);
        }
    }

    @Override
    public Iterator<Integer> iterator() {
        return indexes.iterator();
    }

    public List<Integer> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<Integer> indexes) {
        // A JSON null is stored as an empty list.
        this.indexes = indexes != null ? indexes : new ArrayList<Integer>();
    }
}
