/*
 * Counts occurrences of objects, keeping one mutable Item per distinct key in a HashMap. Adds and
 * removes change the count in place. A removal that takes a count to zero or below drops the key,
 * so containsObject and objectSet no longer see it. Query methods return fresh collections.
 * cloneSet copies counts into new Item holders, so later changes to either set do not affect the
 * other.
 */
package fi.fennovo.goteam.client.utilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An object set which allows multiple instances of same object. Contains objects
 * in a hashmap therefore the inserted objects needs to implement the hashCode
 * function.
 */
public class MultiSet<T> {

    /**
     * Values are mutable holders, so a count update needs no second put.
     */
    private final Map<T, Item> mMap = new HashMap<T, Item>();

    /**
     * Default set construction with a generic type T
     */
    public MultiSet() {
    }

    /**
     * A copy constructor for creating a deep copy
     */
    public MultiSet(MultiSet<T> multiSet) {
        // A null source yields an empty set; keys are shared with the source, counts are not.
        if (multiSet != null) {
            for (Map.Entry<T, Item> originalEntry : multiSet.mMap.entrySet()) {
                Item item = new Item();
                item.count = originalEntry.getValue().count;
                mMap.put(originalEntry.getKey(), item);
            }
        }
    }

    public Set<T> objectSet() {
        return new HashSet<T>(mMap.keySet());
    }

    public Map<T, Integer> objectCounts() {
        Map<T, Integer> map = new HashMap<T, Integer>();
        for (Map.Entry<T, Item> entry : mMap.entrySet()) {
            map.put(entry.getKey(), entry.getValue().count);
        }
        return map;
    }

    public void addObject(T obj) {
        addObject(obj, 1);
    }

    /**
     * times is added without a check, so a zero or negative value can leave a key with count 0 or
     * below, which containsObject still reports as present.
     */
    public void addObject(T obj, int times) {
        Item item = mMap.get(obj);
        if (item == null) {
            item = new Item();
            mMap.put(obj, item);
        }
        item.count += times;
    }

    public void addObjects(MultiSet<T> multiSet) {
        for (Map.Entry<T, Item> entry : multiSet.mMap.entrySet()) {
            addObject(entry.getKey(), entry.getValue().count);
        }
    }

    public void removeObject(T obj) {
        removeObject(obj, 1);
    }

    /**
     * Non-positive times are ignored. Removing more than are present, for example 5 from a count
     * of 3, removes the key rather than leaving a negative count.
     */
    public void removeObject(T obj, int times) {
        if (times > 0) {
            Item item = mMap.get(obj);
            if (item != null) {
                int newCount = item.count - times;
                if (newCount <= 0) {
                    mMap.remove(obj);
                } else {
                    item.count = newCount;
                }
            }
        }
    }

    public void removeObjects(MultiSet<T> multiSet) {
        for (Map.Entry<T, Item> entry : multiSet.mMap.entrySet()) {
            removeObject(entry.getKey(), entry.getValue().count);
        }
    }

    public boolean containsObject(T obj) {
        return mMap.get(obj) != null;
    }

    public int countOfObject(T obj) {
        Item item = mMap.get(obj);
        return item == null ? 0 : item.count;
    }

    public int totalCount() {
        int totalCount = 0;
        for (Map.Entry<T, Item> entry : mMap.entrySet()) {
            totalCount += entry.getValue().count;
        }
        // A negative total, as int overflow produces, is clamped to Integer.MAX_VALUE.
        if (totalCount < 0) {
            totalCount = Integer.MAX_VALUE;
        }
        return totalCount;
    }

    /**
     * Clones the set completely using the copy constructor
     */
    public MultiSet<T> cloneSet() {
        return new MultiSet<T>(this);
    }

    private static class Item {
        public int count = 0;
    }
}
