/*
 * Colors list rows alternately by position parity, using two colors read from resources;
 * configurationChanged reloads both colors.
 */
package fi.fennovo.goteam.client.utilities;

import android.content.res.Resources;
import android.view.View;

import fi.fennovo.goteam.client.R;

public class EvenOddColoring {

	private int mEvenColor;
	private int mOddColor;	
	
	public EvenOddColoring(Resources res){
		configurationChanged(res);
	}
	
	public void configurationChanged(Resources res){		
		mEvenColor = res.getColor(R.color.table_even_row_background_color);
		mOddColor = res.getColor(R.color.table_odd_row_background_color);			
	}
	
	public void applyColor(int position, View v){
		// Negative odd positions give -1 here, so they also take the odd color.
		if (((position % 2)==0)) {
			v.setBackgroundColor(mEvenColor);
		} else {
			v.setBackgroundColor(mOddColor);
		}
			
	}
}
