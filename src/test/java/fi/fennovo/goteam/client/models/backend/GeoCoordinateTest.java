/*
 * Checks GeoCoordinate's spherical geometry against known city pairs: distance in metres, initial
 * compass bearing in degrees, the point reached from a bearing and a distance, and random points
 * near a start. The destination tests feed calculateBearingTo and calculateDistanceTo back into
 * calculateCoordinateInBearing. For those round trips to pass at 1e-9, the three methods must
 * agree exactly.
 */
package fi.fennovo.goteam.client.models.backend;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoCoordinateTest {

    /**
     * Constructor arguments are latitude and then longitude in degrees, as the getLatitude check
     * at the end of the destination test shows.
     */
    private static final GeoCoordinate HELSINKI = new GeoCoordinate(60.1699, 24.9384);
    private static final GeoCoordinate TURKU = new GeoCoordinate(60.4518, 22.2666);
    private static final GeoCoordinate TAMPERE = new GeoCoordinate(61.4978, 23.7610);
    private static final GeoCoordinate OULU = new GeoCoordinate(65.0121, 25.4651);
    private static final GeoCoordinate LONDON = new GeoCoordinate(51.5074, -0.1278);
    private static final GeoCoordinate PARIS = new GeoCoordinate(48.8566, 2.3522);
    private static final GeoCoordinate NEW_YORK = new GeoCoordinate(40.7128, -74.0060);
    private static final GeoCoordinate LOS_ANGELES = new GeoCoordinate(34.0522, -118.2437);

    @Test
    public void distanceBetweenCities() {
        // Distances are in metres with a 5 m tolerance, and swapping the two ends gives the same
        // value.
        assertEquals(150438, HELSINKI.calculateDistanceTo(TURKU), 5);
        assertEquals(150438, TURKU.calculateDistanceTo(HELSINKI), 5);
        assertEquals(160845, HELSINKI.calculateDistanceTo(TAMPERE), 5);
        assertEquals(539098, HELSINKI.calculateDistanceTo(OULU), 5);
        assertEquals(343556, LONDON.calculateDistanceTo(PARIS), 5);
        // This span of about 3936 km gets a 50 m tolerance.
        assertEquals(3935746, NEW_YORK.calculateDistanceTo(LOS_ANGELES), 50);
        assertEquals(0, HELSINKI.calculateDistanceTo(HELSINKI), 1e-9);
        // One degree of latitude on a 6371 km sphere.
        assertEquals(111195, new GeoCoordinate(0, 0).calculateDistanceTo(new GeoCoordinate(1, 0)), 1);
    }

    @Test
    public void bearingBetweenCities() {
        // These are initial bearings. Helsinki to Turku is 283.18, but the way back is 100.86
        // rather than 103.18, because a great-circle course changes heading along the way.
        assertEquals(283.18, HELSINKI.calculateBearingTo(TURKU).getAngle(), 0.01);
        assertEquals(100.86, TURKU.calculateBearingTo(HELSINKI).getAngle(), 0.01);
        assertEquals(337.14, HELSINKI.calculateBearingTo(TAMPERE).getAngle(), 0.01);
        assertEquals(2.63, HELSINKI.calculateBearingTo(OULU).getAngle(), 0.01);
        assertEquals(148.12, LONDON.calculateBearingTo(PARIS).getAngle(), 0.01);
        assertEquals(273.69, NEW_YORK.calculateBearingTo(LOS_ANGELES).getAngle(), 0.01);
        // Compass convention: 0 north, 90 east, 180 south, 270 west.
        GeoCoordinate origin = new GeoCoordinate(0, 0);
        // On the equator, targets along the axes give exact compass angles.
        assertEquals(0, origin.calculateBearingTo(new GeoCoordinate(1, 0)).getAngle(), 1e-9);
        assertEquals(90, origin.calculateBearingTo(new GeoCoordinate(0, 1)).getAngle(), 1e-9);
        assertEquals(180, origin.calculateBearingTo(new GeoCoordinate(-1, 0)).getAngle(), 1e-9);
        assertEquals(270, origin.calculateBearingTo(new GeoCoordinate(0, -1)).getAngle(), 1e-9);
    }

    @Test
    public void destinationInBearing() {
        // 283.18 and 150437.6 are the rounded bearing and distance to Turku, so the landing point
        // matches only to 1e-3 degrees.
        GeoCoordinate turku = HELSINKI.calculateCoordinateInBearing(283.18, 150437.6);
        assertEquals(TURKU.getLatitude(), turku.getLatitude(), 1e-3);
        assertEquals(TURKU.getLongitude(), turku.getLongitude(), 1e-3);

        GeoCoordinate paris = LONDON.calculateCoordinateInBearing(148.12, 343556);
        assertEquals(PARIS.getLatitude(), paris.getLatitude(), 1e-3);
        assertEquals(PARIS.getLongitude(), paris.getLongitude(), 1e-3);

        // Round trips through the computed bearing and distance land on the target.
        GeoCoordinate[][] pairs = {{HELSINKI, OULU}, {TAMPERE, TURKU}, {NEW_YORK, LOS_ANGELES}};
        for (GeoCoordinate[] pair : pairs) {
            // Here the bearing and distance are unrounded computed values, so the landing point
            // must match to 1e-9.
            GeoCoordinate end = pair[0].calculateCoordinateInBearing(
                    pair[0].calculateBearingTo(pair[1]).getAngle(), pair[0].calculateDistanceTo(pair[1]));
            assertEquals(pair[1].getLatitude(), end.getLatitude(), 1e-9);
            assertEquals(pair[1].getLongitude(), end.getLongitude(), 1e-9);
        }

        // The start is left alone, and longitude wraps into [-180,180).
        GeoCoordinate east = new GeoCoordinate(0, 179.5).calculateCoordinateInBearing(90, 111195);
        // On this sphere 111195 m is one degree, so 179.5 + 1 = 180.5, which wraps to -179.5.
        assertEquals(-179.5, east.getLongitude(), 1e-3);
        assertEquals(0, east.getLatitude(), 1e-9);

        // Going due north keeps the longitude and lands 1000 m away.
        GeoCoordinate north = HELSINKI.calculateCoordinateInBearing(0, 1000);
        assertEquals(1000, HELSINKI.calculateDistanceTo(north), 1e-6);
        assertEquals(HELSINKI.getLongitude(), north.getLongitude(), 1e-9);
        assertEquals(60.1699, HELSINKI.getLatitude(), 0);
    }

    @Test
    public void randomNearbyStaysWithinDistance() {
        for (int i = 0; i < 200; i++) {
            // The argument is in the units of calculateDistanceTo. Each of the 200 draws must lie
            // within it, with 1e-6 of slack for rounding.
            GeoCoordinate c = HELSINKI.randomNearbyCoordinate(2.5);
            assertEquals(0, HELSINKI.calculateDistanceTo(c), 2.5 + 1e-6);
        }
    }
}
