/*
 * Once the map style has loaded, moves the camera at once, without animation, to the device's last
 * known location. It relies on the activity's locationComponent returning a non-null last known
 * location at that moment.
 */
package com.garvirio.android.activity;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public final class MapCameraInitCallback implements Style.OnStyleLoaded {
    public final MapActivity activity;
    public final MapboxMap mapboxMap;

    public MapCameraInitCallback(MapActivity mapActivity, MapboxMap mapboxMap2) {
        this.activity = mapActivity;
        this.mapboxMap = mapboxMap2;
    }

    @Override
    public final void onStyleLoaded(Style style) {
        MapActivity mapActivity = this.activity;
        MapboxMap mapboxMap2 = this.mapboxMap;
        int i = MapActivity.REQUEST_CODE;
        mapActivity.getClass();
        CameraPosition.Builder builder = new CameraPosition.Builder();
        // Latitude and longitude are read through two separate getLastKnownLocation calls.
        builder.target(new LatLng(mapActivity.locationComponent.getLastKnownLocation().getLatitude(), mapActivity.locationComponent.getLastKnownLocation().getLongitude()));
        // Zoom 17, bearing 180 and tilt 30 degrees give a close, tilted view facing south.
        builder.zoom(17.0d);
        builder.bearing(180.0d);
        builder.tilt(30.0d);
        CameraPosition position = builder.build();
        mapboxMap2.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }
}
