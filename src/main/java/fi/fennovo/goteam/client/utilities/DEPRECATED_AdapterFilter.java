/*
 * Filters an array of items by case-insensitive substring match on each item's toFilterString. It
 * runs through Android's Filter, so matching happens on a worker thread and setFilteredData is
 * called on the UI thread. setData must supply the array before filtering. An empty or null
 * constraint publishes null instead of a list. attachToEditText reruns a Filterable's filter on
 * every text change.
 */
package fi.fennovo.goteam.client.utilities;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class DEPRECATED_AdapterFilter<T extends DEPRECATED_AdapterFilter.FilterableData> extends Filter {
	private T [] mData = null;
	private FilteredAdapter<T> mAdapter = null;
	
	public interface FilterableData {
		public String toFilterString();
	}

	public interface FilteredAdapter<T> {
		public void setFilteredData( List<T> filteredData );
	}
	
	public DEPRECATED_AdapterFilter( FilteredAdapter<T> target ) {
		mAdapter = target;
	}
	
	public void setAdapter( FilteredAdapter<T> target ) {
		mAdapter = target;
	}
	
	@SuppressWarnings("unchecked")
	public void setData( List<T>  source, Class<T> clazz ) {
		// A generic T[] cannot be created directly, so an array of the runtime class is allocated;
		// toArray then fills it in list order.
		mData = (T[])Array.newInstance( clazz, source.size() );
		mData = source.toArray( mData );
	}

	public void setData( T [] source ) {
		mData = source;		
	}
	
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();
		
		// Count is the full data size while values stays null, so the adapter receives null rather
		// than a copy of the list.
		if ( constraint == null || constraint.length() == 0 ) {
			results.count = mData.length;
			results.values = null;
		} else {
			List<T> filtered = new  ArrayList<T>();
			// Both sides are lowercased, so for example the filter "ab" matches "xABy".
			String filter = constraint.toString().toLowerCase();
			for ( T element : mData ) {
				if ( element.toFilterString().toLowerCase().contains( filter ) )
					filtered.add( element );
			}
			
			results.values = filtered;
			results.count = filtered.size();
		}
		
		return results;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		mAdapter.setFilteredData( (List<T>) results.values );
	}
	
	public static void attachToEditText( EditText editor, final Filterable adapter ) {
		editor.addTextChangedListener( new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				adapter.getFilter().filter( s );				
			}

			@Override
			public void afterTextChanged(Editable s) {				
			}
			
		});
	}
}
