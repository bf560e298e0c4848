package com.garvirio.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.garvirio.beta.R;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;

import app.core.ActionType2;
import app.listeners.ActivityClickListener;
import app.listeners.MapLoadListener;
import app.location.LocationViewModel;

public class MapActivity extends BaseFragmentActivity implements OnMapReadyCallback {
    public static final int REQUEST_CODE = 0;
    public static final int DEFAULT_STATE = 0;
    public static final int DEFAULT_CODE = 0;

    LocationViewModel viewModel;
    MapView mapView;
    MapboxMap mapboxMap;
    LocationComponent locationComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(LocationViewModel.class);
        viewModel.parseIntent(getIntent());
        setContentView(R.layout.map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        View send = findViewById(R.id.map_send_location_btn);
        send.setVisibility(viewModel.getActionType() == ActionType2.SEND_LOCATION ? View.VISIBLE : View.GONE);
        send.setOnClickListener(new DialogActionClickListener(this, 2));
        mapView = findViewById(R.id.map_view);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(MapboxMap map) {
        mapboxMap = map;
        map.setStyle(Style.MAPBOX_STREETS, new MapLoadListener(this));
    }

    public static void onMapLoaded(MapActivity activity, Style style) {
        if (activity.viewModel.getActionType() == ActionType2.DIPLAY_LOCATION) {
            Location location = activity.viewModel.getLocation();
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            activity.mapboxMap.addMarker(new MarkerOptions().position(position));
            activity.mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 17.0d));
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            activity.locationComponent = activity.mapboxMap.getLocationComponent();
            activity.locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(activity, style).build());
            activity.locationComponent.setLocationComponentEnabled(true);
            if (activity.locationComponent.getLastKnownLocation() != null) {
                new MapCameraInitCallback(activity, activity.mapboxMap).onStyleLoaded(style);
            } else {
                new AlertDialog.Builder(activity, R.style.DefaultAlertDialogTheme)
                        .setMessage(R.string.PERMISSION_REQUEST_RATIONALE_GPS)
                        .setPositiveButton(R.string.QTN_SETTINGS_DIALOG_TITLE, new ActivityClickListener(activity, 2))
                        .setNegativeButton(R.string.QTN_CANCEL, null).show();
            }
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 453);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 453 && mapboxMap != null && mapboxMap.getStyle() != null
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onMapLoaded(this, mapboxMap.getStyle());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
