/*
 * Shows an activity's map view: it embeds a Google map, wires the zoom, centre, teams, map type
 * and follow buttons, draws a guide line from the current coordinate to the model's target, and
 * turns marker taps into checkpoint selection. Setup runs in stages: onCreateView adds the child
 * map fragment, buttons, overlay and three helpers; onResume fetches the GoogleMap and installs
 * listeners; finishSetup then runs, retried every 100 ms until the view has a width, to add custom
 * tile overlays, place the camera and call onMapCreate on every helper. Helpers in mHelpers get
 * lifecycle, model and coordinate callbacks in creation order. Camera changes are written into the
 * shared MapData, which later map instances read for their starting camera. Chosen checkpoints
 * leave this class as a CheckPointSelectedFromMapEvent on the default EventBus.
 */
package fi.fennovo.goteam.client.fragments.activity.map;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.BaseDialog;
import fi.fennovo.goteam.client.dialogs.CheckpointDetailsDialog;
import fi.fennovo.goteam.client.dialogs.UsingKeysDialog;
import fi.fennovo.goteam.client.events.CheckPointSelectedFromMapEvent;
import fi.fennovo.goteam.client.events.CoordinateUpdatedEvent;
import fi.fennovo.goteam.client.fragments.activity.ActivityContainerFragment;
import fi.fennovo.goteam.client.fragments.activity.ActivityViewFragment;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.TeamPosition;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;
import fi.fennovo.goteam.client.models.runtime.MapData;
import fi.fennovo.goteam.client.models.runtime.view.MapViewModel;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.protocols.ViewManager;
import fi.fennovo.goteam.client.utilities.LocalizedFormatter;
import fi.fennovo.goteam.client.utilities.MapCameraBoundsCalculator;
import fi.fennovo.goteam.client.views.GraphicImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapViewFragment extends ActivityViewFragment<MapViewModel> {
    /**
     * Polyline width handed to PolylineOptions.width for the team-to-target guide line.
     */
    final static private float GUIDE_LINE_WIDTH = 8.0f;
    /**
     * Delay between attempts of finishSetup while the view still has zero width.
     */
    final static private long SETUP_FINISHER_TIMEOUT = 100L; // ms
    /**
     * How long fetched team markers stay visible; onResume re-posts the timer with this full delay
     * after a pause.
     */
    final static private int SHOW_TEAMS_TIME_MS = 8000;

    private GoogleMap mMap = null;
    private SupportMapFragment mMapFragment = null;
    private TextView mOverlayText = null;
    private GraphicImage mTeamsButton = null;
    private GraphicImage mMapChangeTypeButton = null;
    private GraphicImage mFollowTeamButton = null;
    /**
     * Non-null exactly while other teams are shown; showTeams and hideTeams use it as their flag,
     * and onPause/onResume remove and re-post it.
     */
    private Runnable mTeamVisibilityTimer = null;
    private Polyline mGuideLine = null;
    private MapMarkerManager mMarkerManager = null;
    /**
     * Time of the last touch on the map while follow mode was on; updateMapLocation skips
     * auto-centering for 5000 ms after it. It starts at 0, so the first check always passes.
     */
    private long mLastMapSwipeTimestampDuringFollowTeam;
    /**
     * Helpers in creation order; finishSetup appends custom tile overlays after the three made in
     * onCreateView.
     */
    private List<MapHelper> mHelpers = new ArrayList<MapHelper>();
    /**
     * Checkpoint whose marker was tapped once; a second tap on the same marker selects it. Cleared
     * by a map click, by a tap on a non-checkpoint marker and by selection.
     */
    private Checkpoint mSelectedCheckpoint = null;
    /**
     * Set once by finishSetup so later resumes skip the deferred steps; without it each resume
     * would add the custom tile overlays again.
     */
    private boolean mMapSetupFinished = false;

    // Retries the deferred map setup until the view has been laid out
    private final Runnable mMapFinisher = new Runnable() {
        @Override
        public void run() {
            // Keeps re-posting itself until finishSetup succeeds; onPause removes it, since
            // finishSetup always fails while paused and would retry forever.
            if(!finishSetup()) {
                getHostFragment().getHandler().postDelayed(this, SETUP_FINISHER_TIMEOUT);
            }
        }
    };



    @Override
    public ViewManager.ViewId getViewId() { return ViewManager.ViewId.MAP_VIEW; }


    @Override
    public boolean needsRecreateToUpdate() {
        // Returns false; setModel refreshes this view in place.
        return false;
    }


    /*
     * Set view model
     * -------------------------------------------------------------------------------
     */
    @Override
    public void setModel(MapViewModel model) {
        super.setModel(model);
        // update touches the overlay text and the map, which exist only after onCreateView and
        // onResume. The call from onCreateView runs here with no helpers yet, so the loop below
        // does nothing then.
        if(isResumed()) {
            update();
        }
        for(MapHelper helper : mHelpers) {
            helper.onModelUpdate();
        }
    }


    /*
     * Lifecycle
     * -------------------------------------------------------------------------------
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_map, container, false);
        // Inflated without attaching; the caller adds the returned root to the container.
        assert root != null;

        // Later code such as update and createInitialBounds reads getModel() without null checks,
        // so an empty model is supplied when none was set.
        if(getModel() == null) {
            setModel(new MapViewModel());
        }

        // The map fragment is set up first; the helpers created below reach the map only later,
        // through onMapCreate.
        setupMapFragment(root);
        setupButtons(root);
        setupTextOverlay(root);

        // Create helpers
        mMarkerManager = createHelper(new MapMarkerManager());
        createHelper(new MapPolygonManager());
        createHelper(new CustomPathOverlay());

        return root;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Must run before the click handlers are created, because they call setters on mMap, which
        // is null until setupMapView assigns it.
        setupMapView();

        createInfoWindowClickHandler();
        createMarkerClickHandler();
        createMapClickHandler();
        // Paired with registerEvents(this, false) in onPause.
        Helpers.registerEvents(this, true);

        for(MapHelper helper : mHelpers) {
            helper.onResume();
        }
        // onPause removed the pending hide while teams were shown; re-posting gives another full
        // 8000 ms before hideTeams.
        if(mTeamVisibilityTimer != null) {
            getHostFragment().getHandler().postDelayed(mTeamVisibilityTimer, SHOW_TEAMS_TIME_MS);
        }

        // Runs after mMap is set so updateTargetVector can draw the guide line.
        update();
    }

    @Override
    public void onPause() {
        // Stops the retry chain before pausing; see mMapFinisher.
        cancelMapSetupFinisher();
        if(mTeamVisibilityTimer != null) {
            getHostFragment().getHandler().removeCallbacks(mTeamVisibilityTimer);
        }
        for(MapHelper helper : mHelpers) {
            helper.onPause();
        }
        Helpers.registerEvents(this, false);
        super.onPause();
    }


    /*
     * Setup
     * -------------------------------------------------------------------------------
     */
    private void setupMapFragment(View root) {
        // The wrapper is the map's container view. Its touch listener records the time only while
        // follow mode is on, which pauses auto-centering in updateMapLocation.
        TouchableMapWrapper wrapper = (TouchableMapWrapper)root.findViewById(R.id.map_view_map);
        wrapper.setTouchListener(new CallbackBlock<MotionEvent>() {
            @Override
            public void call(MotionEvent arg) {
                if(getActivityData().getMapData().getFollowTeam()) {
                    mLastMapSwipeTimestampDuringFollowTeam = System.currentTimeMillis();
                }
            }
        });

        // Reuses a map fragment already held by the child FragmentManager and creates one only
        // when none is found.
        mMapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map_view_map);

        if(mMapFragment == null) {
            mMapFragment = createMapInstance();
            // executePendingTransactions attaches the new fragment at once, so it is in place
            // before setupMapView calls getMap in onResume.
            getChildFragmentManager().beginTransaction().add(R.id.map_view_map, mMapFragment, "MAP_FRAGMENT").commitAllowingStateLoss();

            // Force map fragment replacement immediately
            getChildFragmentManager().executePendingTransactions();
        }
    }


    private SupportMapFragment createMapInstance() {
        MapData mapData = getActivityData().getMapData();
        SupportMapFragment fragment;
        // With saved map data the map starts at the saved zoom, tilt and bearing around the
        // current coordinate; otherwise it starts at zoom 6 with no tilt or bearing over the
        // current coordinate.
        if(mapData != null && mapData.isSet()) {
            fragment = SupportMapFragment.newInstance(new GoogleMapOptions().camera(createCameraPosition()));
        } else {
            CameraPosition approximate = new CameraPosition(getActivityData().getCoordinate().asLatLng(), 6, 0, 0);
            fragment = SupportMapFragment.newInstance(new GoogleMapOptions().camera(approximate));
        }
        return fragment;
    }


    private void setupButtons(View root) {
        setupZoomButtons(root);
        setupCenterToTeamButton(root);
        setupShowOtherTeamsButton(root);
        setupMapChangeTypeButton(root);
        setupFollowTeamButton(root);
    }


    private void setupZoomButtons(View root) {
        root.findViewById(R.id.map_view_zoom_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });
        root.findViewById(R.id.map_view_zoom_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.animateCamera(CameraUpdateFactory.zoomOut());
            }
        });
    }


    private void setupCenterToTeamButton(View root) {
        root.findViewById(R.id.map_view_center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerMapOnTeam(true);
            }
        });
    }


    private void setupShowOtherTeamsButton(View root) {
        mTeamsButton = (GraphicImage)root.findViewById(R.id.map_view_teams);
        mTeamsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamsButtonClicked();
            }
        });
    }


    private void setupMapChangeTypeButton(View root) {
        mMapChangeTypeButton = (GraphicImage)root.findViewById(R.id.map_change_type);
        mMapChangeTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapChangeTypeButtonClicked();
            }
        });
    }

    private void setupFollowTeamButton(View root) {
        // Without activity data the follow button stays unbound and mFollowTeamButton stays null,
        // which finishSetup checks for.
        if(getActivityData() != null) {
            final MapData mapData = getActivityData().getMapData();
            mFollowTeamButton = (GraphicImage) root.findViewById(R.id.map_view_follow_team);
            mFollowTeamButton.setImageResource(mapData.getFollowTeam() ? R.drawable.auto_center_on : R.drawable.auto_center_off);
            mFollowTeamButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles follow mode directly in the shared MapData, which the touch listener
                    // and updateMapLocation read, then swaps the icon to match.
                    mapData.setFollowTeam(!mapData.getFollowTeam());
                    mFollowTeamButton.setImageResource(mapData.getFollowTeam() ? R.drawable.auto_center_on : R.drawable.auto_center_off);
                }
            });
        }
    }

    private void setupTextOverlay(View root) {
        mOverlayText = (TextView)root.findViewById(R.id.map_view_guide);
        // Hidden until updateTextOverlay finds a hint text resource in the model.
        mOverlayText.setVisibility(View.GONE);
    }


    /**
     * Registers the helper, gives it a reference back to this fragment and calls onCreate, then
     * returns the same object with its own type so callers can keep it, as mMarkerManager does.
     */
    private <T extends MapHelper> T createHelper(T helper) {
        mHelpers.add(helper);
        helper.setMapViewFragment(this);
        helper.onCreate();
        return helper;
    }


    private void setupMapView() {
        // The map is fetched and configured only once; mMap survives pause and resume, so later
        // resumes skip setupMap.
        if(mMap == null) {
            mMap = mMapFragment.getMap();

            setupMap();
        }
        // Do deferred setup steps
        if(!mMapSetupFinished) {
            // The deferred steps are tried on every resume until one attempt succeeds.
            postMapSetupFinisher();
        }
    }


    private void setupMap() {
        // The host's location manager feeds the map, but the my-location layer and the built-in
        // zoom and location buttons are off because this view has its own buttons.
        mMap.setLocationSource(getHostFragment().getLocationManager());
        mMap.setMyLocationEnabled(false);
        mMap.setIndoorEnabled(false);

        UiSettings settings = mMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setMyLocationButtonEnabled(false);

        // Add top padding for content and center map actions that it stays visible.
        // TODO Cache the padding value
        int topPadding = ((ActivityContainerFragment) getHostFragment()).getTopPadding();
        // Map padding shifts the map's centre and built-in UI below the header; the custom
        // controls get the same top margin below.
        mMap.setPadding(0, topPadding, 0, 0);

        // The control panel is shown only once the map is configured.
        View controls = getView().findViewById(R.id.map_view_controls);
        controls.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)controls.getLayoutParams();
        assert(lp != null);
        lp.setMargins(lp.leftMargin, topPadding, lp.rightMargin, lp.bottomMargin);
    }


    private void postMapSetupFinisher() {
        // Tries at once; if the view is not laid out yet, removes any queued finisher before
        // posting one, so at most one retry chain is pending.
        if(!finishSetup()) {
            cancelMapSetupFinisher();
            getHostFragment().getHandler().postDelayed(mMapFinisher, SETUP_FINISHER_TIMEOUT);
        }
    }


    private void cancelMapSetupFinisher() {
        getHostFragment().getHandler().removeCallbacks(mMapFinisher);
    }


    private boolean finishSetup() {
        boolean result = false;
        // Width is 0 before the first layout, and the newLatLngBounds camera update used by
        // setMapBounds needs a map with a measured size.
        if(isResumed() && getView() != null && getView().getWidth() > 0) {

            // Order is important, items are added from bottom to top
            List<Long> customMapIds = getHostFragment().getActivity_().getTemplate().getCustomMaps();
            if(customMapIds != null) {
                // Sorts the template's list in place; overlays are created in ascending id order,
                // so a higher id lies above a lower one.
                Collections.sort(customMapIds);
                for(int i = 0; i < customMapIds.size(); ++i) {
                    createHelper(new CustomMapTileOverlay(customMapIds.get(i), 0.5f));
                }
            }

            // The empty branch keeps the teams button; it is hidden when the template disables
            // showing teams or no activity is available.
            if(getActivity_() != null && getActivity_().getTemplate().getEnableShowTeams()) {
                // Show Team button
            } else {
                if(mTeamsButton != null) {
                    mTeamsButton.setVisibility(View.GONE);
                }
            }

            // The follow button stays only in GPS games; it is hidden for no-GPS games or when no
            // activity is available.
            if(getActivity_() != null && !getActivity_().getTemplate().getNoGpsGame()) {
                // Show follow team button in gps game
            } else {
                if (mFollowTeamButton != null) {
                    mFollowTeamButton.setVisibility(View.GONE);
                }
            }

            // The camera listener and initial camera are set before helpers get onMapCreate, and
            // the finished flag is set last, so a failed attempt changes nothing.
            setupMapAfterLayout();
            for(MapHelper helper : mHelpers) {
                helper.onMapCreate();
            }
            mMapSetupFinished = true;
            result = true;
        }
        return result;
    }


    private void setupMapAfterLayout() {
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Fires for user gestures and for the app's own moves alike.
                mapCameraChanged(cameraPosition);
            }
        });
        setMapBounds();
    }


    private void setMapBounds() {
        MapData mapData = getActivityData().getMapData();
        // A saved camera is restored; otherwise the camera fits createInitialBounds with 8 px
        // padding.
        if(mapData != null && mapData.isSet()) {
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(createCameraPosition()));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(createInitialBounds(), 8));
        }
    }


    private CameraPosition createCameraPosition() {
        MapData mapData = getActivityData().getMapData();
        // The centre is always the current coordinate; only zoom, tilt and bearing come from
        // MapData, so a restored view is re-centred on the team.
        return new CameraPosition(
            getActivityData().getCoordinate().asLatLng(),
            mapData.getZoomLevel(),
            mapData.getTilt(),
            mapData.getBearing()
        );
    }


    private LatLngBounds createInitialBounds() {
        LatLngBounds bounds;
        // With a checkpoint list all of them are fitted; otherwise the bounds come from the
        // current coordinate and the target position, which is null when the model has no target.
        if(getModel().getCheckpoints() != null && !getModel().getCheckpoints().isEmpty()) {
            // When showing selectable checkpoints, use all available checkpoints.

            bounds= MapCameraBoundsCalculator.calculateInitialBounds(getActivityData(), getActivity_(), getModel().getCheckpoints());
        } else {
            // In other instances use more intelligent method to show area relevant to current coordinate

            GeoCoordinate target = null;
            if (getModel().getTarget() != null) {
                // The target position is computed from the current coordinate, so it can differ by
                // where the team stands.
                target = getModel().getTarget().calculateTargetFrom(getActivityData().getCoordinate());
            }
            bounds = MapCameraBoundsCalculator.calculateInitialBounds(getActivityData(), getActivity_(), target);
        }

        return bounds;
    }


    private void mapCameraChanged(CameraPosition camera) {
        // Camera is changed by user zooming map or by app centering or animating it
        MapData data = getActivityData().getMapData();
        // The shared MapData is what createMapInstance and setMapBounds later check with isSet and
        // read through createCameraPosition.
        data.setFrom(camera);
    }



    /*
     * Teams
     * -------------------------------------------------------------------------------
     */


    private void teamsButtonClicked() {
        // Without a backend the tap does nothing and the button stays enabled.
        if(getModel().getBackend() != null) {
            // The button is disabled so that repeated taps don't send duplicate requests. It is
            // enabled again on error or when the result is dropped; on success it stays disabled
            // until hideTeams.
            mTeamsButton.setEnabled(false);
            NetworkCallback<List<TeamPosition>> callback = new NetworkCallback<List<TeamPosition>>() {
                @Override
                public void call(List<TeamPosition> teams) {
                    // A result arriving after pause is dropped and the button re-enabled;
                    // showTeams only runs while resumed and without an error.
                    if(isResumed()) {
                        if (hasError()) {
                            mTeamsButton.setEnabled(true);
                        } else {
                            showTeams(teams);
                        }
                    } else {
                        mTeamsButton.setEnabled(true);
                    }
                }
            };
            // When only clan members are shown, get clan members' locations instead of all other teams
            if(getActivity_().getTemplate().getShowOnlyClanMembers() && getActivity_().getTemplate().getClans().size()>0) {
                getModel().getBackend().getClanMembersLocations(callback);
            } else {
                getModel().getBackend().getTeamLocations(callback);
            }
        }
    }


    private void showTeams(List<TeamPosition> teams) {
        // A second result while teams are already shown is ignored; the button stays disabled
        // until hideTeams re-enables it.
        if(mTeamVisibilityTimer == null) {
            mTeamsButton.setEnabled(false);
            mTeamVisibilityTimer = new Runnable() {
                @Override
                public void run() {
                    // If this runs while not resumed the timer field stays set, and onResume
                    // re-posts it so the teams are hidden later.
                    if (isResumed()) {
                        hideTeams();
                    }
                }
            };
            mMarkerManager.showTeams(teams);
            getHostFragment().getHandler().postDelayed(mTeamVisibilityTimer, SHOW_TEAMS_TIME_MS);
        }
    }

    private void hideTeams() {
        // Re-enables the button, clears the flag and removes the team markers; a call with no
        // teams shown does nothing.
        if(mTeamVisibilityTimer != null) {
            mTeamsButton.setEnabled(true);
            mTeamVisibilityTimer = null;
            mMarkerManager.hideTeams();
        }
    }


    private void mapChangeTypeButtonClicked() {
        // Each tap moves to the next type: NORMAL to SATELLITE to HYBRID to TERRAIN to NONE, and
        // NONE or any other type falls to NORMAL.
        switch (mMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;

            default:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }

    }


    /*
     * Updates
     * -------------------------------------------------------------------------------
     */

    public void onEventMainThread(CoordinateUpdatedEvent event) {
        // Helpers see the new coordinate first, then the guide line is redrawn and follow mode may
        // recentre. In a no-GPS game the camera is also animated to the team on every update, even
        // with follow off.
        for(MapHelper helper : mHelpers) {
            helper.onCoordinateChanged(event.getObject());
        }

        updateTargetVector();
        updateMapLocation();

        if(getActivity_().getTemplate().getNoGpsGame()) {
            centerMapOnTeam(true);
        }
    }


    private void update() {
        // Refreshes the guide line, hint text and follow position.
        updateTargetVector();
        updateTextOverlay();
        updateMapLocation();
    }


    private void updateTargetVector() {
        // Does nothing until onResume has set mMap.
        if(mMap != null) {
            GeoCoordinate currentCoordinate = getActivityData().getCoordinate();

            if (currentCoordinate != null && getModel().getTarget() != null) {
                if(getModel().getTarget() instanceof Checkpoint) {
                    Checkpoint checkpoint = (Checkpoint) getModel().getTarget();
                    // A discovery checkpoint hides the line instead of pointing at the checkpoint.
                    if (checkpoint.getDiscoveryCheckpoint()) {
                        // Do not show target vector in case of discovery checkpoint
                        if (mGuideLine != null) {
                            mGuideLine.setVisible(false);
                        }
                        return;
                    }
                }
                GeoCoordinate targetCoordinate = getModel().getTarget().calculateTargetFrom(currentCoordinate);

                // The polyline is created once and reused with setPoints; zIndex 3 draws it above
                // lower overlays.
                if(mGuideLine == null) {
                    mGuideLine = mMap.addPolyline(new PolylineOptions()
                            .add(currentCoordinate.asLatLng())
                            .add(targetCoordinate.asLatLng())
                            .color(getResources().getColor(R.color.map_guide_line))
                            .width(GUIDE_LINE_WIDTH)
                            .zIndex(3));
                } else {
                    List<LatLng> guidePoints = new ArrayList<LatLng>();
                    guidePoints.add(currentCoordinate.asLatLng());
                    guidePoints.add(targetCoordinate.asLatLng());
                    mGuideLine.setPoints(guidePoints);
                }
                mGuideLine.setVisible(true);
            } else {
                if (mGuideLine != null) {
                    mGuideLine.setVisible(false);
                }
            }
        }
    }


    private void updateTextOverlay() {
        // Text overlay
        if(getModel().getHintTextColorResourceId() != 0) {
            mOverlayText.setTextColor(getResources().getColor(getModel().getHintTextColorResourceId()));
        } else {
            mOverlayText.setTextColor(getResources().getColor(R.color.red_color));
        }

        // Without a hint text resource the overlay is hidden entirely.
        if(getModel().getHintTextResourceId() != 0) {
            mOverlayText.setText(getModel().getHintTextResourceId());
            mOverlayText.setVisibility(View.VISIBLE);
        } else {
            mOverlayText.setVisibility(View.GONE);
        }
    }


    private void updateMapLocation() {
        long timeSinceLastSwipe = System.currentTimeMillis() - mLastMapSwipeTimestampDuringFollowTeam;
        // Example: follow on, swipe at 10000 ms, update at 13000 ms gives 3000, not above 5000, so
        // no move; an update at 15001 ms recentres.
        if(getActivityData().getMapData().getFollowTeam() && timeSinceLastSwipe > 5000) {
            centerMapOnTeam(false);
        }
    }


    private void centerMapOnTeam(boolean animate) {
        GeoCoordinate coordinate = getActivityData().getCoordinate();
        // Only the target changes and zoom is kept; button taps and no-GPS updates animate, while
        // follow updates move at once.
        if(animate) {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(coordinate.asLatLng()));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(coordinate.asLatLng()));
        }
    }



    /*
     * Selecting checkpoints
     * -------------------------------------------------------------------------------
     */

    private void createInfoWindowClickHandler() {
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                selectCheckpoint(marker);
            }
        });
    }



    private void selectCheckpoint(Marker marker) {
        // Taps on markers with no checkpoint, such as team markers, are ignored.
        final Checkpoint checkpoint = mMarkerManager.checkpointForMarker(marker);
        if(checkpoint != null) {
            // Floating checkpoints that activate instantly skip the details dialog and go straight
            // to the key check.
            if(checkpoint.isFloatingCheckpoint() && checkpoint.getActivateInstantly()) {
                selectCheckpointCheckingKeys(checkpoint);
            } else {
                showCheckpointInfoDialog(checkpoint);
            }
        }
    }



    private void selectCheckpointCheckingKeys(final Checkpoint checkpoint) {
        // Without the key dialog flag the checkpoint is selected at once.
        if(!checkpoint.getShowKeyRequirementDialog()) {
            selectCheckpointAsTarget(checkpoint);
        } else {
            final UsingKeysDialog usingDialog = UsingKeysDialog.usingKeysDialog(checkpoint, getKeyManager(), new CallbackBlock.P0() {
                @Override
                public void call() {
                    // Use callback to select target checkpoint
                    selectCheckpointAsTarget(checkpoint);
                }
            });

            // When usingKeysDialog returns null the checkpoint is selected without a dialog.
            if (usingDialog != null) {
                getHostFragment().showDialog(usingDialog);
            } else {
                selectCheckpointAsTarget(checkpoint);
            }
        }
    }



    private void showCheckpointInfoDialog(final Checkpoint checkpoint) {
        final CallbackBlock.P2<BaseDialog, Boolean> callbackBlock= new CallbackBlock.P2<BaseDialog, Boolean>() {
            public void call(BaseDialog dialog, Boolean arg) {
                // Only a true button result selects; the other result closes the dialog without a
                // selection.
                if (arg) {
                    selectCheckpointCheckingKeys(checkpoint);
                }
            }
        };

        final CheckpointDetailsDialog dialog;
        // Floating checkpoints get their own confirm label and no distance line.
        if(checkpoint.isFloatingCheckpoint()) {
            dialog = CheckpointDetailsDialog.dialog(checkpoint.getName(), checkpoint.getDescription(), R.string.general_cancel, R.string.view_map_checkpoint_selection_floating, callbackBlock);
        } else {
            dialog = CheckpointDetailsDialog.dialog(checkpoint.getName(), checkpoint.getDescription(), R.string.general_cancel, R.string.view_map_checkpoint_selection, callbackBlock);

            if(!getActivity_().getTemplate().getNoGpsGame()) {
                // Calculate and set user distance to checkpoint
                long dist = Math.round(getActivityData().getCoordinate().calculateDistanceTo(checkpoint.getPosition()));
                dialog.setDistance(dist, LocalizedFormatter.FormatType.LONG);
            }
        }

        // The picture is loaded only when it has an id.
        if(checkpoint.getDescriptionPicture() != null && checkpoint.getDescriptionPicture().getId() != null) {
            Bitmap bitmap = getHostFragment().getDataProvider().getImage(checkpoint.getDescriptionPicture().getId());
            dialog.setBitmap(bitmap);
        }

        // The key icon marks checkpoints with a key requirement.
        if(checkpoint.hasKeyRequirement()) {
            dialog.setTitleIcon(R.drawable.key_ok);
        }

        getHostFragment().showDialog(dialog);
    }



    private void selectCheckpointAsTarget(Checkpoint checkpoint) {
        // Resets the two-tap state so the next marker tap starts a new selection.
        mSelectedCheckpoint = null;
        EventBus.getDefault().post(new CheckPointSelectedFromMapEvent(checkpoint));
    }


    /**
     * Pressing the same checkpoint marker a second time will cause checkpoint selection
     */
    private void createMarkerClickHandler() {
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                boolean consume;

                // Returning true for team markers suppresses the map's default marker action of
                // moving the camera and opening the info window.
                if(mMarkerManager.teamForMarker(marker) != null) {
                    // Teams, consume action but do nothing.
                    consume = true;
                } else {
                    Checkpoint checkpoint = mMarkerManager.checkpointForMarker(marker);
                    if(checkpoint != null) {
                        // Example: tap A stores A; tap B stores B; tapping B again selects B
                        // through selectCheckpoint.
                        if (checkpoint == mSelectedCheckpoint) {
                            selectCheckpoint(marker);
                        } else {
                            mSelectedCheckpoint = checkpoint;
                        }
                    } else {
                        mSelectedCheckpoint = null;
                    }
                    // Other markers are never consumed
                    consume = false;
                }
                // False lets the map run its default marker action, so the info window opens after
                // a first tap.
                return consume;
            }
        });
    }


    /**
     * Pressing the map will deselect checkpoint selection
     */
    private void createMapClickHandler() {
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The next marker tap counts as a first tap again.
                mSelectedCheckpoint = null;
            }
        });

    }


    /*
     * Private
     * -------------------------------------------------------------------------------
     */

    protected GoogleMap getMap() {
        // Null until setupMapView first runs in onResume.
        return mMap;
    }

}
