/*
 * Contract for a target that yields a coordinate from the user's position and a distance from any
 * given coordinate.
 */
package fi.fennovo.goteam.client.protocols;

import fi.fennovo.goteam.client.models.backend.GeoCoordinate;

public interface Target
{
    GeoCoordinate calculateTargetFrom(GeoCoordinate userPosition);

    double calculateDistanceFrom(GeoCoordinate fromCoordinate);
}
