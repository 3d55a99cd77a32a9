package fi.fennovo.goteam.client.utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtils {
	/**
	 * Returns values from the map instance for the given keys. The order of items
	 * in the list instance is the same as the order of items in keys instance 
	 */
	public static <T1, T2> List<T2> valuesForKeys(Map<T1, T2> map, List<T1> keys) {
		List<T2> values = new ArrayList<T2>();
		
		for (T1 o : keys) {
			// A key missing from the map yields a null entry. Duplicate keys repeat their value,
			// so the result size always equals keys.size().
			values.add(map.get(o));
		}
		
		return values;
	}
	
	/**
	 * Returns a map where the keys are as in keys list and the values are taken from map.
	 */
	public static <T1, T2> Map<T1, T2> mapForKeys(Map<T1, T2> map, List<T1> keys) {
		Map<T1, T2> values = new HashMap<T1, T2>();

		for (T1 o : keys) {
			// Duplicate keys collapse to one entry. Missing keys map to null.
			values.put(o, map.get(o));
		}

		return values;
	}
}
