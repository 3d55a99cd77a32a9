/*
 * Computes map camera bounds that keep the team's coordinate at the centre while showing one or
 * more target coordinates. Both calculateInitialBounds variants fall back to the activity zone's
 * region when there is no target or the team has no coordinate. Otherwise the targets go to
 * calculateBounds. For each target it includes a point pushed 1.2 times as far from the team, and
 * the mirror image of that point through the team. Latitude and longitude are treated as flat
 * offsets with no spherical correction.
 */
package fi.fennovo.goteam.client.utilities;

import com.google.android.gms.maps.model.LatLngBounds;

import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;
import fi.fennovo.goteam.client.models.runtime.ActivityData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class encapsulates the camera bounds logic for maps. It calculates
 * suggested bounds around the team and the coordinates to be shown.
 */
public class MapCameraBoundsCalculator {
	/**
	 * Places the bounds 20% beyond each target: with the team at (60.0, 24.0) and a checkpoint at
	 * (60.1, 24.2), the bounds include (60.12, 24.24) and its mirror (59.88, 23.76).
	 */
	private static final double DISTANCE_MULTIPLIER = 1.2;

	public static LatLngBounds calculateInitialBounds(ActivityData activityData,
			Activity activity, List<Checkpoint> checkpointsVisible) {
		LatLngBounds initialBounds = null;

		if (checkpointsVisible == null || checkpointsVisible.isEmpty()) {
			/* default suggest, cannot find any visible checkpoints */
			initialBounds = defaultBounds(activity);
		} else {
			final GeoCoordinate teamCoordinate = activityData.getCoordinate();
			if (teamCoordinate == null) {
				initialBounds = defaultBounds(activity);
			} else {
				// Uses at most the two nearest visible checkpoints; the list is empty when none of
				// them has a position, which the next check handles.
				List<GeoCoordinate> includedCoordinates = 
						findCoordinatesOfClosestCheckpoints(checkpointsVisible, teamCoordinate, 2);
				
				if (includedCoordinates.isEmpty()) {
					initialBounds = defaultBounds(activity);					
				} else {
					initialBounds = calculateBounds(includedCoordinates, teamCoordinate);
				}
			}
		}

		return initialBounds;
	}
	
	public static LatLngBounds calculateInitialBounds(ActivityData activityData,
			Activity activity, GeoCoordinate coordinateToZoomTo) {
		LatLngBounds initialBounds = null;

		// Bounds here cover just this one coordinate and its mirror around the team.
		if (coordinateToZoomTo == null) {
			/* default suggest, no coordinate to zoom to */
			initialBounds = defaultBounds(activity);
		} else {
			final GeoCoordinate teamCoordinate = activityData.getCoordinate();
			if (teamCoordinate == null) {
				initialBounds = defaultBounds(activity);
			} else {
				List<GeoCoordinate> includedCoordinates = 
						new ArrayList<GeoCoordinate>(1);
				includedCoordinates.add(coordinateToZoomTo);
				
				initialBounds = calculateBounds(includedCoordinates, teamCoordinate);
			}
		}

		return initialBounds;
	}

	/**
	 * Fallback bounds are the region of the zone in the activity's template.
	 */
	private static LatLngBounds defaultBounds(Activity activity) {
		return activity.getTemplate().getZone().getCoordinateRegion();
	}

	public static List<GeoCoordinate> findCoordinatesOfClosestCheckpoints(
			List<Checkpoint> checkpoints,
			final GeoCoordinate teamCoordinate, int numClosest) {

		ArrayList<GeoCoordinate> checkpointCoordinates = new ArrayList<GeoCoordinate>();
		for (Checkpoint checkpoint : checkpoints) {
			if (checkpoint.getPosition() != null) {
				checkpointCoordinates.add(checkpoint.getPosition());
			}
		}

		// Sorts nearest first, recomputing both distances on every comparison; equal distances
		// compare as 0.
		Collections.sort(checkpointCoordinates, new Comparator<GeoCoordinate>() {
			@Override
			public int compare(GeoCoordinate lhs, GeoCoordinate rhs) {
				final double lhsDistance = lhs.calculateDistanceTo(teamCoordinate);
				final double rhsDistance = rhs.calculateDistanceTo(teamCoordinate);

				if (lhsDistance == rhsDistance) {
					return 0;
				}
				return lhsDistance < rhsDistance ? -1 : 1;
			}
		});
		
		List<GeoCoordinate> closest = new ArrayList<GeoCoordinate>(numClosest);
		// Stops at numClosest or at the list size, whichever is smaller, so a numClosest of 0
		// yields an empty list.
		for (int i = 0; i < numClosest && i < checkpointCoordinates.size(); ++i) {
			closest.add(checkpointCoordinates.get(i));
		}
		
		return closest;
	}

	public static LatLngBounds calculateBounds(List<GeoCoordinate> includedCoordinates, GeoCoordinate teamCoordinate) {
		// LatLngBounds.Builder.build throws if nothing was included; callers in this class only
		// pass non-empty lists.
		LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
		
		for (GeoCoordinate geoCoordinate : includedCoordinates) {
			boundsIncluding(boundsBuilder, geoCoordinate, teamCoordinate);
		}
		
		return boundsBuilder.build();
	}
	
	private static void boundsIncluding(LatLngBounds.Builder bounds,
			GeoCoordinate coordinate, GeoCoordinate teamCoordinate) {
		coordinate = further(coordinate, teamCoordinate,
				DISTANCE_MULTIPLIER);
		
		bounds.include(coordinate.asLatLng());

		bounds.include(mirrored(coordinate, teamCoordinate).asLatLng());
	}

	private static GeoCoordinate further(GeoCoordinate coordinate,
			GeoCoordinate relation, double coef) {
		double lat = coordinate.getLatitude();
		double lng = coordinate.getLongitude();

		double lat1 = relation.getLatitude();
		double lng1 = relation.getLongitude();

		double dlat = lat - lat1;
		double dlng = lng - lng1;

		// Scales the offset from relation by coef, so 1.0 returns the coordinate unchanged.
		return new GeoCoordinate(lat1 + coef * dlat, lng1 + coef * dlng);
	}

	private static GeoCoordinate mirrored(GeoCoordinate coordinate,
			GeoCoordinate relation) {
		double lat = coordinate.getLatitude();
		double lng = coordinate.getLongitude();

		double lat1 = relation.getLatitude();
		double lng1 = relation.getLongitude();

		double dlat = lat - lat1;
		double dlng = lng - lng1;

		// Reflects the coordinate through relation, giving relation minus the offset.
		return new GeoCoordinate(lat1 - dlat, lng1 - dlng);
	}
}
