/*
 * Base class for map feature helpers that live under a MapViewFragment. Subclasses reach the map,
 * host fragment, activity model, activity data and view model through the fragment given to
 * setMapViewFragment. Every getter dereferences that fragment, so it has to be set before any
 * getter or hook that uses them runs. Lifecycle and data callbacks are empty here and are
 * overridden as needed.
 */
package fi.fennovo.goteam.client.fragments.activity.map;

import com.google.android.gms.maps.GoogleMap;

import fi.fennovo.goteam.client.fragments.activity.ActivityInteraction;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.models.runtime.view.MapViewModel;

public class MapHelper {

    /**
     * Owning fragment; null until setMapViewFragment is called.
     */
    private MapViewFragment mapViewFragment;

    public GoogleMap getMap(){
        return mapViewFragment.getMap();
    }


    public boolean isResumed(){
        return mapViewFragment.isResumed();
    }


    public MapViewFragment getMapViewFragment() {
        return mapViewFragment;
    }

    public void setMapViewFragment(MapViewFragment mapViewFragment) {
        this.mapViewFragment = mapViewFragment;
    }

    public ActivityInteraction getHostFragment(){
        return mapViewFragment.getHostFragment();
    }


    /**
     * Returns the backend Activity model through getActivity_, not the Android activity;
     * subclasses use getMapViewFragment().getActivity() when they need an Android context.
     */
    public Activity getActivity(){
        return mapViewFragment.getHostFragment().getActivity_();
    }

    public ActivityData getActivityData(){
        return mapViewFragment.getHostFragment().getActivityData();
    }

    public MapViewModel getModel(){
        return mapViewFragment.getModel();
    }

    /**
     * Hook for changes in the view model; the default does nothing.
     */
    public void onModelUpdate(){}

    /**
     * Hook for a new position of the player; the default does nothing.
     */
    public void onCoordinateChanged(GeoCoordinate coordinate){
    }

    /** Called when the view fragment is created */
    public void onCreate(){}

    /** Called when the map instance is created */
    public void onMapCreate(){}

    public void onResume(){
    }

    public void onPause(){
    }

    public void onDestroy(){
    }

}
