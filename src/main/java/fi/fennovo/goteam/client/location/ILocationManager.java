/*
 * Defines the location source used by the client: provider lifecycle, the last fix and compass
 * heading, a coordinate offset, and manual moves. Extending Maps' LocationSource lets an
 * implementation feed a map's location layer through activate and deactivate.
 */
package fi.fennovo.goteam.client.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.LocationSource;

import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.runtime.Heading;

public interface ILocationManager extends LocationSource
{
    void initLocationProvider(Context context);

    void stopLocationProvider();

    boolean isDeviceGpsEnabled();

    boolean isEventsEnabled();

    void setEventsEnabled(boolean enable);

    GeoCoordinate getLastCoordinate();

    Location getLastLocation();

    Heading getLastHeading();

    GeoCoordinate getOffset();

    void setOffset(GeoCoordinate offset);

    void destroy();

    /**
     * The shown implementation replaces the current fix with this coordinate and posts it right
     * away.
     */
    void moveTo(GeoCoordinate loc);

    void changeHeading(Heading heading);
}
