package fi.fennovo.goteam.client.models.backend;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import fi.fennovo.goteam.client.models.runtime.Vector2D;
import fi.fennovo.goteam.client.protocols.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a polygon specified by its corner coordinates.
 */
public class GeoPolygon implements Target {
    private GeoCoordinate center;
    private List<GeoCoordinate> corners;
    private Long id;

    public GeoCoordinate getCenter() {
        return center;
    }

    public void setCenter(GeoCoordinate center) {
        this.center = center;
    }

    public List<GeoCoordinate> getCorners() {
        return corners;
    }

    public void setCorners(List<GeoCoordinate> corners) {
        this.corners = corners;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Averages the corner latitudes and longitudes separately. This is the mean of the corners,
     * not the area centroid, so a corner listed twice weighs twice. With no corners the division
     * is skipped and the freshly built coordinate is returned.
     */
    public GeoCoordinate calculateCenter() {
        GeoCoordinate center = new GeoCoordinate();
        for (GeoCoordinate corner : corners) {
            center.setLatitude(center.getLatitude() + corner.getLatitude());
            center.setLongitude(center.getLongitude() + corner.getLongitude());
        }

        if (corners.size() > 0) {
            center.setLatitude(center.getLatitude() / corners.size());
            center.setLongitude(center.getLongitude() / corners.size());
        }

        return center;
    }

    /**
     * Attempts to find a random coordinate inside the polygon, using the
     * geometric center as a seed coordinate and finding a nearby coordinate
     * within the polygon. In case no random coordinate is found after a number
     * of attempts, the geometric center of the polygon will be returned instead.
     *
     * @param maxDistance Maximum distance of the random coordinate from the
     *                    geometric center of the polygon.
     * @return A random coordinate within the polygon (or its geometric center).
     */

    public GeoCoordinate calculateRandomCoordinateNearbyCenter(double maxDistance) {
        GeoCoordinate center = calculateCenter();

        // Up to 20 tries, each drawn afresh around the same center. A thin or concave polygon
        // whose center lies outside it can use up every try.
        for (int i = 0; i < 20; i++) {
            GeoCoordinate coordinate = center.randomNearbyCoordinate(maxDistance);

            if (containsCoordinate(coordinate))
                return coordinate;
        }

        // The fallback center is not checked against the polygon.
        return calculateCenter();
    }

    /**
     * Checks whether the polygon contains a coordinate.
     *
     * The coordinates are shifted so that the first corner of the polygon is
     * at the origin, after which a ray-casting test counts how many polygon
     * borders a ray from the coordinate crosses.
     *
     * @param coordinate The coordinate to check for.
     * @return True if coordinate in polygon, false otherwise.
     */

    public boolean containsCoordinate(GeoCoordinate coordinate) {
        boolean inside = false; // the result value

        /*
         * Shift the coordinates so that the first corner lies at the origin,
         * wrapping values that fall outside the coordinate range.
         */

        int amountOfCorners = corners.size();

        // Needs at least one corner, since get(0) throws on an empty list. Shifting everything by
        // the first corner keeps a polygon across the 180 longitude line contiguous: with a first
        // corner at -170 and another at 170, the latter becomes 340 and wraps to -20.
        double latitudeDistanceToOrigin = -corners.get(0).getLatitude();
        double longitudeDistanceToOrigin = -corners.get(0).getLongitude();

        List<GeoCoordinate> polygonCorners = new ArrayList<GeoCoordinate>();
        for (GeoCoordinate corner : corners) {
            GeoCoordinate newCorner = new GeoCoordinate(corner.getLatitude() + latitudeDistanceToOrigin,
                                                        corner.getLongitude() + longitudeDistanceToOrigin);
            newCorner = makeCoordinateValid(newCorner);

            polygonCorners.add(newCorner);
        }

        GeoCoordinate shiftedCoordinate = new GeoCoordinate(coordinate.getLatitude() + latitudeDistanceToOrigin,
                                                            coordinate.getLongitude() + longitudeDistanceToOrigin);
        GeoCoordinate validCoordinate = makeCoordinateValid(shiftedCoordinate);

        // Check how many times the automatically-closing outward directed line
        // will cross the polygon borders.

        for (int i = 0, j = amountOfCorners - 1; i < amountOfCorners; j = i++) {
            GeoCoordinate thisCorner = polygonCorners.get(i);
            GeoCoordinate previousCorner = polygonCorners.get(j);

            // An edge counts when its longitudes straddle the point's and it crosses at a higher
            // latitude, i.e. a ray toward increasing latitude. The straddle test means the two
            // longitudes differ, so the division is never by zero.
            if (((thisCorner.getLongitude() > validCoordinate.getLongitude()) != (previousCorner.getLongitude() > validCoordinate.getLongitude())) &&
                    (validCoordinate.getLatitude() < ((previousCorner.getLatitude() - thisCorner.getLatitude())
                            * (validCoordinate.getLongitude() - thisCorner.getLongitude()) / (previousCorner.getLongitude() - thisCorner.getLongitude())
                            + thisCorner.getLatitude())))
            {
                // Each crossing flips the result, so an odd count means inside.
                if (!inside) {
                    inside = true;
                } else {
                    inside = false;
                }
            }
        }

        return inside;
    }

    /**
     * Due to the shift needed to the polygon points to get the main algorithm
     * working properly, wraps latitude and longitude values that fall outside
     * the range of -180 to 180 back into it.
     *
     * @param coordinate The coordinate to make valid
     * @return Coordinate with normalized latitude and longitude
     */

    private GeoCoordinate makeCoordinateValid(GeoCoordinate coordinate) {
        // Changes and returns the same object. Only one 360 step is applied, which covers the sum
        // of two values that each lie within -180 to 180.
        if (coordinate.getLatitude() < -180) {
            coordinate.setLatitude(coordinate.getLatitude() + 360);
        } else if (coordinate.getLatitude() > 180) {
            coordinate.setLatitude(coordinate.getLatitude() - 360);
        }

        if (coordinate.getLongitude() < -180) {
            coordinate.setLongitude(coordinate.getLongitude() + 360);
        } else if (coordinate.getLongitude() > 180) {
            coordinate.setLongitude(coordinate.getLongitude() - 360);
        }

        return coordinate;
    }

    /**
     * Calculates the point on the polygon borders that is nearest to the
     * target coordinate.
     *
     * @param target The location to find the nearest edge point for.
     *
     * @return Location of the nearest edge point.
     */

    public GeoCoordinate calculateNearestEdgePoint(GeoCoordinate target) {
        List<Vector2D> verts = transformCoordinates(corners, target);

        Vector2D resultVector = null;
        int ii, jj;

        // Projects the target, now the origin, onto each edge from corner ii to the next, wrapping
        // to corner 0 for the closing edge.
        for (ii = 0; ii < verts.size(); ++ii) {
            jj = (ii + 1) % verts.size();
            Vector2D p = new Vector2D();
            Vector2D i = verts.get(ii).cpy();
            Vector2D j = verts.get(jj).cpy();
            p.sub(i);
            j.sub(i);

            // t is the position along the edge. Clamping it to 0..1 keeps the point on the
            // segment, so a target beyond an end maps to that corner.
            double t = p.dot(j) / j.dot(j);
            if (t < 0.0)
                t = 0.0;
            else if (t > 1.0)
                t = 1.0;

            i.add(j.mul(t));
            // Squared lengths order the same as lengths and skip the square root.
            if (resultVector == null || i.len2() < resultVector.len2())
                resultVector = i;
        }

        // Holds only with at least one corner, and is checked only when assertions are enabled.
        assert resultVector != null;

        /*
         * A vector coming from x, y axes uses this coordinate system:
         *
         * 0 to 90 degrees (north to east)
         * 90 to 180 degrees (east to south)
         * 180 to 270 degrees (south to west)
         * 270 to 360 degrees (west to north)
         */

        double resultAngle = Math.toDegrees(Math.atan2(resultVector.x(), resultVector.y()));

        // atan2(x, y) measures clockwise from +y (north) toward +x (east). Adding 360 maps -180..0
        // onto 180..360 to give a 0..360 bearing.
        if (resultAngle < 0)
            resultAngle += 360;

        return target.calculateCoordinateInBearing(resultAngle, resultVector.len());
    }

    /**
     * This method transforms the coordinates to a x-y-plane by calculating the
     * distances and bearings between them. This is needed since the polygon
     * edge points are calculated on a 2D plane, so therefore the corner
     * coordinates must be converted to a plane, centered at the target
     * coordinate.
     *
     * @param coords The polygon corner coordinates
     * @param origin The target coordinate whose nearest edge point is requested
     *               and belongs to the same coordinate system as the
     *               coords array.
     *
     * @return Origin-relative distances and bearings as x-y coordinates.
     */

    private List<Vector2D> transformCoordinates(List<GeoCoordinate> coords, GeoCoordinate origin) {
        List<Vector2D> resultPoints = new ArrayList<Vector2D>(coords.size());

        double d;
        double b;
        double x;
        double y;

        for (GeoCoordinate coord : coords) {
            d = origin.calculateDistanceTo(coord);
            // Turns a compass bearing into a math angle so that north lands on +y and east on +x.
            // Bearing 0 gives 360 - 270 = 90 degrees, point (0, d). Bearing 90 gives 360 - 0 =
            // 360, point (d, 0). calculateNearestEdgePoint reverses this with atan2(x, y).
            b = (360 - (origin.calculateBearingTo(coord).getAngle() + 270) % 360);
            b = Math.toRadians(b);

            x = d * Math.cos(b);
            y = d * Math.sin(b);

            resultPoints.add(new Vector2D(x, y));
        }

        return resultPoints;
    }

    private double minMax(boolean isLon, boolean isMax) {
        // Uses -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive value. With no
        // corners this starting value is what gets returned.
        double value = isMax ? -Double.MAX_VALUE : Double.MAX_VALUE;

        for (GeoCoordinate coordinate : corners) {
            double part = isLon ? coordinate.getLongitude() : coordinate.getLatitude();
            if (isMax)
                value = Math.max(value, part);
            else
                value = Math.min(value, part);
        }

        return value;
    }

    public LatLngBounds getCoordinateRegion() {
        // North-east takes the largest latitude and longitude, south-west the smallest.
        LatLng ne = new LatLng(minMax(false, true), minMax(true, true));
        LatLng sw = new LatLng(minMax(false, false), minMax(true, false));

        return new LatLngBounds(sw, ne);
    }

    @Override
    public GeoCoordinate calculateTargetFrom(GeoCoordinate coordinate) {
        return calculateNearestEdgePoint(coordinate);
    }

    @Override
    public double calculateDistanceFrom(GeoCoordinate coordinate) {
        // This is the distance to the nearest border point, also for a coordinate inside the
        // polygon.
        return calculateTargetFrom(coordinate).calculateDistanceTo(coordinate);
    }
}
