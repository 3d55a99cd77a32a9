package fi.fennovo.goteam.client.utilities;

import android.content.Context;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.persistence.Preferences;

/**
 * This class provides helper methods for prettifying distances, intervals of time etc.
 */
public abstract class LocalizedFormatter {
	private static final double SHOW_DECIMAL_THRESHOLD = 10d;
	private static final double METERS_TO_FEET = 3.2808;

	private static final double METERS_PER_KM = 1000.0d;
	private static final double FEET_PER_MILE = 5280d;
	private static final double METER_THRESHOLD = METERS_PER_KM ;
	private static final double FEET_THRESHOLD = FEET_PER_MILE;

	private static String[] sMetric = null;
	private static String[] sImperial = null;
	private static String[] sTimes = null;

	public static enum FormatType {
		SHORT, LONG
	}

	/**
	 * This must be called prior to using LocalizedFormatter
	 * 
	 * @param context
	 */
	public static void initialize(Context context) {
		// Reads every array once; localized and prettyTimeFormat fail on null arrays if this was
		// not called.
		Context appContext = context.getApplicationContext();
		
		sMetric = appContext.getResources().getStringArray(R.array.localized_metric);
		sImperial = appContext.getResources().getStringArray(R.array.localized_imperial);
		sTimes = appContext.getResources().getStringArray(R.array.localized_times);
	}

	/**
	 * Format the given the length to either meters or kilometers based on length
	 * or in Imperial or metric system, based on user preference.
	 * 
	 * @param lengthInMeters
	 *            length in meters that should be represented
	 * @param type
	 *            how should the format be rendered
	 * @return the meters and/or kilometers as a string.
	 */
	public static String localized(double lengthInMeters, FormatType type) {

		final String[] formatTable;
		boolean imperial = Preferences.isImperialSystemUsed();
		// Table layout: 0 is the format below 10 units and 1 the format from 10 up; 2 and 3 are
		// the short and long small units, 4 and 5 the short and long large units.
		int item = 2;
		if (imperial) {
			formatTable = sImperial;
			lengthInMeters *= METERS_TO_FEET;
			// The threshold is checked after conversion and is strict, so exactly 1000 m or 5280
			// ft stays in the small unit. Example: 1500 m metric SHORT gives 1.5 with
			// formatTable[0] and formatTable[4].
			if (lengthInMeters > FEET_THRESHOLD) {
				item += 2;
				lengthInMeters = lengthInMeters / FEET_PER_MILE;
			}
		} else {
			formatTable = sMetric;
			if (lengthInMeters > METER_THRESHOLD) {
				item += 2;
				lengthInMeters = lengthInMeters / METERS_PER_KM;
			}
		}

		if (type == FormatType.LONG) {
			++item;
		}

		if (lengthInMeters < SHOW_DECIMAL_THRESHOLD) {
			return String.format(formatTable[0], lengthInMeters,
					formatTable[item]);
		} else {
			return String.format(formatTable[1], lengthInMeters,
					formatTable[item]);
		}
	}

	public static String prettyTimeFormat(long timeInMillis) {
		// Milliseconds are truncated to whole seconds. Example: 3,725,000 ms is 1 h 2 min 5 s.
		long timeInSeconds = timeInMillis / 1000;
		long hours, minutes, seconds;

		hours = timeInSeconds / 3600;
		String formatted;

		if (hours < 24) {
			minutes = (timeInSeconds / 60) % 60;
			seconds = timeInSeconds % 60;

			// Each sTimes format receives long arguments.
			formatted = String.format(sTimes[0], hours, minutes, seconds);

		} else if (hours < 24 * 7) {
			// From one day up to a week, only days and hours are shown; 90,000,000 ms is 1 day 1
			// hour.
			long days = hours / 24;
			hours = hours % 24;

			formatted = String.format(sTimes[1], days, hours);

		} else {
			// From a week up, weeks and leftover days are shown; hours, minutes and seconds are
			// dropped.
			long weeks = timeInSeconds / 604800;
			long days = ((timeInSeconds / 3600) / 24) % 7;
			formatted = String.format(sTimes[2], weeks, days);
		}

		return formatted;
	}
}
