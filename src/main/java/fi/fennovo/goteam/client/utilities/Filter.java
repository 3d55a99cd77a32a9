package fi.fennovo.goteam.client.utilities;

import fi.fennovo.goteam.client.Log;

import java.util.Collection;

/**
 * Filter can be used to filter items from a collection passed as a generic type. Concrete classes
 * must implement shouldInclude method.
 */
public abstract class Filter<I> {
	@SuppressWarnings("unchecked")
	public <T extends Collection<I>> T filter(T input) {
		T output;
		try {
			// The output is a new instance of the input's runtime class, so that class needs an
			// accessible no-argument constructor; otherwise null is returned.
			output = (T) input.getClass().newInstance();
		} catch (InstantiationException e) {
			Log.e("GoTeam", "Error instantiating a clone", e);
			return null;
		} catch (IllegalAccessException e) {
			Log.e("GoTeam", "Error instantiating a clone", e);
			return null;
		}

		// Kept items follow the input's iteration order; an empty input gives an empty collection.
		for (I item : input) {
			if (shouldInclude(item)) {
				output.add(item);
			}
		}

		return output;
	}

	/**
	 * Subclass implements this method to filter objects.
	 * 
	 * @param object
	 * @return true if object should be included
	 */
	protected abstract boolean shouldInclude(I object);
}
