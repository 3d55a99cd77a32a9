// Stand-in for Google Maps (not available here): a fragment holding a blank view and its GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class SupportMapFragment extends Fragment {
    private GoogleMapOptions mOptions;
    private GoogleMap mMap;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.mOptions = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain view takes the map's place and size; no map is drawn on it. A touch that ends
        // near where it began is a tap; there are no gestures.
        return new View(inflater.getContext()) {
            private float mDownX;
            private float mDownY;

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mDownX = event.getX();
                    mDownY = event.getY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    getMap().onTap(event.getX(), event.getY());
                }
                return true;
            }
        };
    }

    /** The map, made on first use with the options' camera (or the world view). */
    public GoogleMap getMap() {
        // The map is made even before the view exists, whereas Google Maps returns null from
        // getMap until the fragment's view is ready.
        if (mMap == null) {
            CameraPosition camera = mOptions != null ? mOptions.mCamera : null;
            if (camera == null) {
                camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM, 0f, 0f);
            }
            mMap = new GoogleMap(this, camera);
        }
        return mMap;
    }
}
