package fi.fennovo.goteam.client.location;

import android.content.Context;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.maps.LocationSource;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.events.CoordinateUpdatedEvent;
import fi.fennovo.goteam.client.events.HeadingUpdatedEvent;
import fi.fennovo.goteam.client.fragments.FragmentInteraction;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.runtime.Heading;
import fi.fennovo.goteam.client.persistence.Preferences;

/**
 * Keeps the best of the network and GPS fixes and applies the offset. It broadcasts the coordinate
 * every second and the compass heading about 30 times a second over EventBus, and also feeds the
 * map through LocationSource.
 */
public class LocationManager implements ILocationManager, LocationListener, Compass.Listener
{
    private static final long GPS_UPDATE_INTERVAL = 500; //Millis

    private static final long TWO_MINUTES_MS = 1000 * 60 * 2;

    private static final long LOCATION_UPDATE_INTERVAL = 1000; // Millis

    private Location mLastLocation = null;
    private GeoCoordinate mCoordinate = null;
    private GeoCoordinate mOffset = null;
    private Heading mLastHeading = null;


    private boolean mEnabled = true;

    // Declaring a Location Manager
    private android.location.LocationManager mLocationManager = null;

    private Compass mCompass = null;

    private final static String FAKE_PROVIDER = "FAKE_PROVIDER";

    private LocationSource.OnLocationChangedListener mLocationListener = null;

    private Handler mHandler;

    public LocationManager(final FragmentInteraction context)
    {
        // The handler must be set before initLocationProvider, because the compass and the event
        // loop post to it.
        mHandler = context.getHandler();
        initLocationProvider(context.getContext());
    }

    @Override
    public void initLocationProvider(final Context context)
    {
        // Acquire a reference to the system Location Manager
        mLocationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mCompass = new Compass(sensorManager, mHandler, this);

        // Register the listener with the Location Manager to receive location
        // updates
        mLocationManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, 0, 0, this);
        // GPS fixes are requested at most every 500 ms; network fixes with no time or distance
        // limit.
        mLocationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, GPS_UPDATE_INTERVAL, 0, this);

        // Start from the best known location, falling back to a fixed default
        Location location = mLocationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
        // Starting point, in order: last GPS fix, last network fix, saved coordinate, then a fixed
        // default. So mCoordinate is non-null once init finishes.
        if (location == null)
        {
            location = mLocationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
        }
        if (location == null)
        {
            GeoCoordinate coordinate = Preferences.getLastKnownCoordinate();
            if (coordinate != null)
            {
                location = new Location(FAKE_PROVIDER);
                coordinate.copyTo(location);
            }
        }
        if (location == null)
        {
            location = new Location(FAKE_PROVIDER);
            location.setLatitude(60.170833);
            location.setLongitude(24.9375);
        }
        // Goes through isBetterLocation, so offset rules apply. With no previous fix it is always
        // accepted.
        onLocationChanged(location);

        // Started after the initial location is set, so the first posted event already has a
        // coordinate.
        mCompass.start();

        startCoordinateEventLoop();
    }

    private void startCoordinateEventLoop()
    {
        // Removing first prevents duplicate loops when init runs again.
        mHandler.removeCallbacks(mEventPoster);
        mHandler.post(mEventPoster);
    }

    @Override
    public void stopLocationProvider()
    {
        // Keeps the manager and compass references so initLocationProvider can restart. destroy()
        // also clears them. Both save the coordinate for the next start.
        mHandler.removeCallbacks(mEventPoster);
        if (null != mCoordinate)
        {
            Preferences.setLastKnownCoordinate(mCoordinate);
        }
        if (null != mLocationManager)
        {
            mLocationManager.removeUpdates(this);
        }
        if (null != mCompass)
        {
            mCompass.stop();
        }
    }

    /**
     * Checks whether GPS is enabled on the device
     *
     * @return boolean
     */
    public boolean isDeviceGpsEnabled()
    {
        boolean enabled = mLocationManager
                .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

        return enabled;

    }

    @Override
    public boolean isEventsEnabled()
    {
        return mEnabled;
    }

    @Override
    public void setEventsEnabled(boolean enable)
    {
        mEnabled = enable;
    }

    @Override
    public GeoCoordinate getLastCoordinate()
    {
        return mCoordinate;
    }

    @Override
    public Location getLastLocation()
    {
        return mLastLocation;
    }

    @Override
    public Heading getLastHeading()
    {
        return mLastHeading;
    }

    @Override
    public void destroy()
    {
        mHandler.removeCallbacks(mEventPoster);

        if (null != mCoordinate)
        {
            Preferences.setLastKnownCoordinate(mCoordinate);
        }
        if (null != mLocationManager)
        {
            mLocationManager.removeUpdates(this);
            mLocationManager = null;
        }
        if (null != mCompass)
        {
            mCompass.stop();
            mCompass = null;
        }
    }

    @Override
    public void finalize() throws Throwable
    {
        super.finalize();
        destroy();
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener)
    {
        // The map gets the location on the next event-loop tick, not at once.
        mLocationListener = onLocationChangedListener;
    }

    @Override
    public void deactivate()
    {
        mLocationListener = null;
    }

    @Override
    public void moveTo(GeoCoordinate loc)
    {
        setCoordinate(loc);
        postCoordinateUpdatedEvent();
    }

    private void postCoordinateUpdatedEvent()
    {
        // Each consumer is skipped while nothing is known.
        if (mLocationListener != null && mLastLocation != null)
        {
            mLocationListener.onLocationChanged(mLastLocation);
        }

        if (null != mCoordinate)
        {
            EventBus.getDefault().post(new CoordinateUpdatedEvent(mCoordinate));
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Called when a new location is found by a location provider.
        if (isBetterLocation(location, mLastLocation))
        {
            // The comparison uses only time, accuracy and provider, not position, so adding the
            // offset afterwards does not affect it. The caller's Location object is modified.
            if (mOffset != null)
            {
                location.setLatitude(location.getLatitude() + mOffset.getLatitude());
                location.setLongitude(location.getLongitude() + mOffset.getLongitude());
            }
            setLocation(location);
        }
    }

    private void setLocation(Location location)
    {
        // Keeps mLastLocation and mCoordinate in step; null clears both.
        mLastLocation = location;
        if (null == mLastLocation)
        {
            mCoordinate = null;
        } else
        {
            mCoordinate = new GeoCoordinate(location.getLatitude(), location.getLongitude());
        }
    }

    private void setCoordinate(GeoCoordinate coordinate)
    {
        // Keeps mCoordinate and mLastLocation in step; null clears both. A non-null coordinate
        // gets a FAKE_PROVIDER location.
        mCoordinate = coordinate;
        if (null == mCoordinate)
        {
            mLastLocation = null;
        } else
        {
            mLastLocation = new Location(FAKE_PROVIDER);
            mCoordinate.copyTo(mLastLocation);
        }
    }

    /**
     * Determines whether one Location reading is better than the current
     * location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare
     *                            the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        if (currentBestLocation == null)
        {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Fixes more than two minutes apart are decided by time alone.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES_MS;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES_MS;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use
        // the new location
        // because the user has likely moved
        if (isSignificantlyNewer)
        {
            return true;
            // If the new location is more than two minutes older, it must be
            // worse
        } else if (isSignificantlyOlder)
        {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                .getAccuracy());
        // Accuracy is a radius in meters, so a larger value is worse. For example, new 250 m
        // against old 30 m gives a delta of 220, which counts as less accurate.
        boolean isLessAccurate = accuracyDelta > 200;

        // Check whether the old and new location are from GPS
        boolean wasGPS = isSameProvider(currentBestLocation.getProvider().toLowerCase(), android.location.LocationManager.GPS_PROVIDER.toLowerCase());
        boolean isGPS = isSameProvider(location.getProvider().toLowerCase(), android.location.LocationManager.GPS_PROVIDER.toLowerCase());

        // Determine location quality using a combination of timeliness and
        // accuracy return true if
        // it's newer and not less accurate
        // If old is GPS and new is not, don't accept new (unless stale)
        // If old was not GPS and new is, accept new
        return isNewer && (!isLessAccurate || !wasGPS && isGPS) && (wasGPS ? isGPS : true);
    }

    /**
     * Checks whether two providers are the same
     */
    public static boolean isSameProvider(String provider1, String provider2)
    {
        // Two nulls count as the same provider.
        if (provider1 == null)
        {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onCompassChanged(double heading)
    {
        // The heading is stored even while events are disabled, so getLastHeading stays current.
        mLastHeading = new Heading(heading);
        if (mEnabled)
        {
            postHeadingUpdatedEvent();
        }
    }

    private void postHeadingUpdatedEvent()
    {
        EventBus.getDefault().post(new HeadingUpdatedEvent((float) mLastHeading.getAngle()));
    }

    @Override
    public GeoCoordinate getOffset() {
        return mOffset;
    }

    @Override
    public void setOffset(GeoCoordinate offset) {
        this.mOffset = offset;
    }

    private final Runnable mEventPoster = new Runnable()
    {
        @Override
        public void run()
        {
            // When disabled the loop keeps running and only skips posting, so re-enabling resumes
            // within one second.
            if (mEnabled) {
                postCoordinateUpdatedEvent();
            }

            mHandler.postDelayed(this, LOCATION_UPDATE_INTERVAL);
        }
    };

    public void changeHeading(Heading heading) {
        // While the compass runs, its next update replaces this value within about 33 ms.
        mLastHeading = heading;
    }
}
