// Stand-in for Google Maps (not available here): keeps the map's shapes, camera and listeners; draws nothing.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final SupportMapFragment mFragment;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Circle> mCircles = new ArrayList<Circle>();
    private final List<Polygon> mPolygons = new ArrayList<Polygon>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<TileOverlay>();
    private int mNextMarkerId = 0;

    private CameraPosition mCamera;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mIndoorEnabled = true;
    private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;

    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;

    // The location source feeds the my-location layer, so it is active only while that layer is on.
    private LocationSource mLocationSource;
    private boolean mMyLocationEnabled;
    private boolean mLocationSourceActive;
    private Location mMyLocation;
    private final LocationSource.OnLocationChangedListener mLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            mMyLocation = location;
        }
    };

    GoogleMap(SupportMapFragment fragment, CameraPosition camera) {
        mFragment = fragment;
        mCamera = camera;
    }

    /*
     * Camera
     */
    public void moveCamera(CameraUpdate update) {
        View view = mFragment.getView();
        int width = view != null ? view.getWidth() - mPaddingLeft - mPaddingRight : 0;
        int height = view != null ? view.getHeight() - mPaddingTop - mPaddingBottom : 0;
        float density = view != null ? view.getResources().getDisplayMetrics().density : 1f;
        mCamera = update.apply(mCamera, width, height, density);
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCamera);
        }
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        View view = mFragment.getView();
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        float density = view != null ? view.getResources().getDisplayMetrics().density : 1f;
        return new Projection(mCamera, density, mPaddingLeft + (width - mPaddingLeft - mPaddingRight) / 2.0,
                mPaddingTop + (height - mPaddingTop - mPaddingBottom) / 2.0);
    }

    /** Nothing is drawn, so the camera lands at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    /*
     * Shapes
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (mNextMarkerId++), options);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, mCircles);
        mCircles.add(circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        mPolygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        mTileOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        mMarkers.clear();
        mCircles.clear();
        mPolygons.clear();
        mPolylines.clear();
        mTileOverlays.clear();
    }

    /*
     * Settings
     */
    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setIndoorEnabled(boolean enabled) {
        mIndoorEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setLocationSource(LocationSource source) {
        if (mLocationSourceActive) {
            mLocationSource.deactivate();
            mLocationSourceActive = false;
        }
        mLocationSource = source;
        updateLocationSource();
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        updateLocationSource();
    }

    private void updateLocationSource() {
        // With no source set, the my-location layer gets no fixes here, unlike Google Maps, which
        // falls back to its own location provider.
        boolean active = mMyLocationEnabled && mLocationSource != null;
        if (active && !mLocationSourceActive) {
            mLocationSource.activate(mLocationListener);
        } else if (!active && mLocationSourceActive) {
            mLocationSource.deactivate();
        }
        mLocationSourceActive = active;
    }

    /**
     * A tap on the map's view: the newest visible marker within 24 dp of it gets the tap, and
     * unless its listener takes it the camera centres on the marker; a tap on no marker is a map tap.
     */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        // A marker is hit within a 24 dp circle round its position, ignoring its icon and anchor,
        // whereas Google Maps hit-tests the drawn icon.
        float slop = 24 * mFragment.getView().getResources().getDisplayMetrics().density;
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            if (marker.isVisible() && Math.hypot(point.x - x, point.y - y) <= slop) {
                if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                    // Only the camera moves here: no info window opens and the info-window
                    // listener is never called, whereas Google Maps also shows the marker's info
                    // window by default.
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /*
     * Listeners
     */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }
}
