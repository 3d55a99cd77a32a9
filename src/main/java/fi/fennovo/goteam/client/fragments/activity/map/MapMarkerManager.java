/*
 * Keeps map markers in step with game state: the player's own team marker with an accuracy circle,
 * checkpoint markers, a radius circle for the target checkpoint, and markers for other teams.
 * Markers are created the first time they are needed and reused afterwards; ones that drop out of
 * the data are hidden, not removed. Paired maps link model IDs to markers and marker IDs back to
 * models, so a tapped marker can be resolved with checkpointForMarker or teamForMarker. onCreate
 * has to run first because it reads the display density and builds the team icon generators.
 * Updates run on resume, and on model or coordinate changes only while the fragment is resumed.
 */
package fi.fennovo.goteam.client.fragments.activity.map;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.location.LocationManager;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.TeamPosition;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapMarkerManager extends MapHelper {

    /**
     * The player's marker, created on the first update and then only moved.
     */
    private Marker mTeamMarker;
    /**
     * Recreated on every team marker update rather than moved.
     */
    private Circle accuracyCircle;

    /**
     * Display density in dpi, read in onCreate, used to scale custom checkpoint icons.
     */
    private float mDisplayDpi;
    /**
     * Android's baseline density; custom icons are treated as drawn for it and scaled by the ratio
     * to the real density.
     */
    private static final float CUSTOM_ICON_DPI = 160f;

    // Map from checkpoint ID to markers
    private Map<Long, Marker> mMarkersByCheckpointId = new HashMap<Long, Marker>();
    // Map from marker ID to checkpoints
    private Map<String, Checkpoint> mCheckpointsByMarkerId = new HashMap<String, Checkpoint>();
    // Map from team ID to markers
    private Map<Long, Marker> mMarkersByTeamId = new HashMap<Long, Marker>();
    // Map from marker ID to team data
    private Map<String, TeamPosition> mTeamsByMarkerId = new HashMap<String, TeamPosition>();

    // Icons created from checkpoint images, by image ID
    private Map<Long, BitmapDescriptor> mIconCache = new HashMap<Long, BitmapDescriptor>();
    /**
     * Loaded lazily on the first checkpoint update; getCheckpointIcon compares against this same
     * instance to choose the anchor.
     */
    private BitmapDescriptor mDefaultCheckpointIcon = null;

    /**
     * One circle reused for whichever checkpoint is the current target.
     */
    private Circle mTargetCheckpointCircle = null;

    /**
     * Render a team name inside an inflated layout to make team marker icons.
     */
    private IconGenerator mTeamIconGenerator = null;
    private IconGenerator mOrganizerIconGenerator = null;

    private boolean drawAccuracy = true;

    /**
     * The first argb value is alpha out of 255: strokes use 100, fills 50. The blue pair is for
     * GPS fixes and the red pair for other providers.
     */
    private int accuracyStrokeColor = Color.argb(100, 130, 182, 228);
    private int accuracyFillColor = Color.argb(50, 130, 182, 228);
    private int accuracyStrokeColorNonGps = Color.argb(100, 227, 129, 129);
    private int accuracyFillColorNonGps = Color.argb(50, 227, 129, 129);


    @Override
    public void onCreate(){
        super.onCreate();
        // For example 320 on a screen of that density, which doubles custom icon sizes.
        mDisplayDpi = getMapViewFragment().getResources().getDisplayMetrics().densityDpi;
        createTeamIconGenerator();
        createOrganizerIconGenerator();
    }


    @Override
    public void onResume(){
        super.onResume();
        update();
    }

    /** Update the display when data model updates if we're currently visible */
    @Override
    public void onModelUpdate(){
        super.onModelUpdate();
        if(isResumed())
            update();
    }

    /** Update team marker on coordinate update */
    @Override
    public void onCoordinateChanged(GeoCoordinate coordinate){
        if(isResumed())
            updateTeamMarker();
    }


    private void createTeamIconGenerator(){
        mTeamIconGenerator = new IconGenerator(getMapViewFragment().getActivity());
        mTeamIconGenerator.setContentView(
                View.inflate(getMapViewFragment().getActivity(), R.layout.map_team_marker, null));
        // With no background, only the inflated layout appears in the generated icon.
        mTeamIconGenerator.setBackground(null);
    }


    private void createOrganizerIconGenerator(){
        mOrganizerIconGenerator = new IconGenerator(getMapViewFragment().getActivity());
        mOrganizerIconGenerator.setContentView(
                View.inflate(getMapViewFragment().getActivity(), R.layout.map_organizer_team_marker, null));
        mOrganizerIconGenerator.setBackground(null);
    }

    /** Update the displayed data */
    private void update(){
        // Checkpoint markers are updated before the target circle because updateTargetCheckpoint
        // checks mMarkersByCheckpointId.
        updateTeamMarker();
        updateCheckpointMarkers();
        updateTargetCheckpoint();
    }


    /** Draw (and move) the player marker */
    private void updateTeamMarker() {
        if(mTeamMarker == null){
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.team_icon_me);
            mTeamMarker = getMap().addMarker(new MarkerOptions()
                    .visible(true)
                    .position(getActivityData().getCoordinate().asLatLng())
                    .icon(icon));
        } else {
            mTeamMarker.setPosition(getActivityData().getCoordinate().asLatLng());
        }

        // The old circle is removed even when no new one is drawn, so the circle disappears when
        // the conditions below stop holding.
        if(accuracyCircle != null)
            accuracyCircle.remove();

        // No circle is drawn without a location fix or in games marked as no-GPS.
        if (drawAccuracy && getActivityData().getLocation() != null && !getActivity().getTemplate().getNoGpsGame()){
            int fillColor;
            int strokeColor;
            // The provider decides the colour pair; a fix from any provider other than gps gets
            // the red colours.
            if (LocationManager.isSameProvider(getActivityData().getLocation().getProvider(), "gps")){
                fillColor = accuracyFillColor;
            } else {
                fillColor = accuracyFillColorNonGps;
            }
            if (LocationManager.isSameProvider(getActivityData().getLocation().getProvider(), "gps")){
                strokeColor = accuracyStrokeColor;
            } else {
                strokeColor = accuracyStrokeColorNonGps;
            }
            // The radius is the location's accuracy, which Android gives in meters, the same unit
            // CircleOptions uses.
            CircleOptions accuracyCircleOptions = new CircleOptions()
                    .center(getActivityData().getCoordinate().asLatLng())
                    .radius(getActivityData().getLocation().getAccuracy())
                    .fillColor(fillColor)
                    .strokeColor(strokeColor)
                    .strokeWidth(2f).zIndex(2f);
            accuracyCircle = getMap().addCircle(accuracyCircleOptions);
        }
    }


    /** Draw target checkpoint circle */
    private void updateTargetCheckpoint(){
        // The instanceof test alone already rules out null; non-checkpoint targets fall to the
        // final branch and hide the circle.
        if (getModel().getTarget() != null && getModel().getTarget() instanceof Checkpoint) {
            Checkpoint targetCheckpoint = ((Checkpoint) getModel().getTarget());

            // A target that has no marker yet is treated as not drawn, so its circle is hidden.
            if (!mMarkersByCheckpointId.containsKey(targetCheckpoint.getId())) {
                //Hide undrawn checkpoint circle
                if(mTargetCheckpointCircle != null)
                    mTargetCheckpointCircle.setVisible(false);
            } else if (targetCheckpoint.isGPSCheckpoint() && !targetCheckpoint.getDiscoveryCheckpoint()) {
                // Only GPS checkpoints that are not discovery checkpoints get a circle; it is
                // created once and later moved and resized to the current target.
                if(mTargetCheckpointCircle == null){
                    mTargetCheckpointCircle =
                            getMap().addCircle(new CircleOptions()
                                    .center(targetCheckpoint.getPosition().asLatLng())
                                    .radius(targetCheckpoint.getRadius().doubleValue())
                                    .fillColor(getMapViewFragment().getResources().getColor(R.color.map_checkpoint))
                                    .strokeColor(Color.TRANSPARENT)
                                    .zIndex(2f));
                } else {
                    mTargetCheckpointCircle.setCenter(targetCheckpoint.getPosition().asLatLng());
                    mTargetCheckpointCircle.setRadius(targetCheckpoint.getRadius().doubleValue());
                }

                mTargetCheckpointCircle.setVisible(true);
            } else {
                if (mTargetCheckpointCircle != null)
                    mTargetCheckpointCircle.setVisible(false);
            }
        } else {
            if (mTargetCheckpointCircle != null)
                mTargetCheckpointCircle.setVisible(false);
        }
    }


    /** Draw all known checkpoints */
    private void updateCheckpointMarkers() {
        List<Checkpoint> checkpoints = getModel().getCheckpoints();
        // A null list is treated as empty, which hides every existing checkpoint marker below.
        if(checkpoints == null) {
            checkpoints = new ArrayList<Checkpoint>();
        }

        if(mDefaultCheckpointIcon == null) {
            mDefaultCheckpointIcon = BitmapDescriptorFactory.fromResource(R.drawable.checkpoint_blue);
        }

        // IDs present in this update, used afterwards to hide markers of checkpoints that have
        // gone.
        Set<Long> checkpointIds = new HashSet<Long>(checkpoints.size());
        for (Checkpoint checkpoint : checkpoints) {
            checkpointIds.add(checkpoint.getId());

            Marker marker = mMarkersByCheckpointId.get(checkpoint.getId());
            // A new marker is recorded in both maps; the reverse map keeps the Checkpoint object
            // from this moment and is not refreshed later.
            if(marker == null){
                marker = getMap().addMarker(new MarkerOptions().position(checkpoint.getPosition().asLatLng()));

                mMarkersByCheckpointId.put(checkpoint.getId(), marker);
                mCheckpointsByMarkerId.put(marker.getId(), checkpoint);
            }

            // Position, texts and icon are reapplied on every update, so edits to a known
            // checkpoint show up.
            marker.setPosition(checkpoint.getPosition().asLatLng());
            marker.setTitle(checkpoint.getName());
            marker.setSnippet(checkpoint.getDescription());

            setCheckpointMarkerIcon(marker, checkpoint);
            marker.setVisible(true);
        }

        // Markers are hidden rather than removed, so a checkpoint that comes back reuses its
        // marker.
        for (Marker marker : mMarkersByCheckpointId.values()) {
            Checkpoint checkpoint = mCheckpointsByMarkerId.get(marker.getId());
            if(!checkpointIds.contains(checkpoint.getId()))
                marker.setVisible(false);
        }
    }


    private void setCheckpointMarkerIcon(Marker marker, Checkpoint checkpoint) {
        BitmapDescriptor icon = getCheckpointIcon(checkpoint);

        marker.setIcon(icon);

        // Identity comparison: the default pin is anchored at its bottom centre so its tip marks
        // the spot, while custom icons are centred on it.
        if (icon == mDefaultCheckpointIcon)
            marker.setAnchor(0.5f, 1f);
        else
            marker.setAnchor(0.5f, 0.5f);
    }


    private BitmapDescriptor getCheckpointIcon(Checkpoint cp) {
        BitmapDescriptor descriptor;

        // Custom icons are cached by image ID; a failed load returns the default without caching,
        // so the load is tried again on the next update.
        if (cp.getIcon() != null) {
            long id = cp.getIcon().getId();

            if(!mIconCache.containsKey(id)) {
                Bitmap bmp = getHostFragment().getDataProvider().getImage(id);

                if(bmp == null) {
                    Log.w("GoTeam", "Failed to load checkpoint icon " + id);
                    return mDefaultCheckpointIcon;
                }

                mIconCache.put(id, BitmapDescriptorFactory.fromBitmap(resizeCustomIcon(bmp)));
            }
            descriptor = mIconCache.get(id);
        } else {
            descriptor = mDefaultCheckpointIcon;
        }
        return descriptor;
    }


    private Bitmap resizeCustomIcon(Bitmap icon){
        // Example: a 100x60 icon at 480 dpi scales by 3 to 300x180; at exactly 160 dpi the bitmap
        // is returned as is.
        if(mDisplayDpi != CUSTOM_ICON_DPI) {
            int width = Math.round(icon.getWidth() * (mDisplayDpi / CUSTOM_ICON_DPI));
            int height = Math.round(icon.getHeight() * (mDisplayDpi / CUSTOM_ICON_DPI));
            Bitmap resizedIcon = Bitmap.createScaledBitmap(icon, width, height, true);
            // The source bitmap is recycled after scaling, so only the returned bitmap may be
            // used.
            icon.recycle();
            return resizedIcon;
        }
        return icon;
    }


    /**
     * Shows the given teams except the player's own; a null list hides all team markers.
     */
    public void showTeams(List<TeamPosition> teams) {
        if (teams == null)
            teams = new ArrayList<TeamPosition>();

        // -1 stands for no own team, so no team is skipped when the backend has none.
        long ownTeamId = -1;
        if(getModel().getBackend().getTeam() != null)
            ownTeamId = getModel().getBackend().getTeam().getTeamId();

        Set<Long> teamIds = new HashSet<Long>(teams.size());
        for (TeamPosition team : teams) {
            if(team.getTeamId() == ownTeamId)
                continue;

            teamIds.add(team.getTeamId());

            Marker marker = mMarkersByTeamId.get(team.getTeamId());
            if (marker == null) {
                // The anchor comes from the team generator for all team markers, organizer markers
                // included.
                marker = getMap().addMarker(new MarkerOptions()
                        .position(team.getPosition().asLatLng())
                        .anchor(mTeamIconGenerator.getAnchorU(), mTeamIconGenerator.getAnchorV()));

                mMarkersByTeamId.put(team.getTeamId(), marker);
                mTeamsByMarkerId.put(marker.getId(), team);
            }
            // The icon is regenerated from the team name on every call, so a renamed team or
            // changed organizer flag is shown.
            if(team.getIsOrganizer()){
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(mOrganizerIconGenerator.makeIcon(team.getTeamName())));
            } else {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(mTeamIconGenerator.makeIcon(team.getTeamName())));
            }

            marker.setPosition(team.getPosition().asLatLng());
            marker.setVisible(true);
        }

        // Teams missing from this call are hidden but their markers are kept for reuse.
        for (Marker marker : mMarkersByTeamId.values()) {
            TeamPosition team = mTeamsByMarkerId.get(marker.getId());
            if(!teamIds.contains(team.getTeamId()))
                marker.setVisible(false);
        }
    }


    /**
     * Hides team markers without removing them; a later showTeams makes them visible again.
     */
    public void hideTeams() {
        for (Marker marker : mMarkersByTeamId.values()) {
            marker.setVisible(false);
        }
    }

    /**
     * Returns null for markers that are not checkpoint markers, such as team markers.
     */
    public Checkpoint checkpointForMarker(Marker marker){
        return mCheckpointsByMarkerId.get(marker.getId());
    }

    public TeamPosition teamForMarker(Marker marker){
        return mTeamsByMarkerId.get(marker.getId());
    }

}
