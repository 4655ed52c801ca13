/*
 * Stand-in for Google's GoogleMap (renderer not available here): keeps the camera and the markers
 * added to it, and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private CameraPosition cameraPosition;

    // Layers that only a renderer shows
    public void setMyLocationEnabled(boolean enabled) {}

    public void setIndoorEnabled(boolean enabled) {}

    public void moveCamera(CameraUpdate update) { cameraPosition = update.position; }

    public CameraPosition getCameraPosition() { return cameraPosition; }

    public void addMarker(MarkerOptions options) { markers.add(options); }

    public List<MarkerOptions> getMarkers() { return markers; }
}
