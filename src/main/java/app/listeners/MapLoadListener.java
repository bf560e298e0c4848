package app.listeners;

import com.garvirio.android.activity.MapActivity;

public final class MapLoadListener implements com.mapbox.mapboxsdk.maps.g0_2.b_2 {
	public final MapActivity activity;

	public MapLoadListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void a(com.mapbox.mapboxsdk.maps.g0_2 map) {
		MapActivity.onMapLoaded(this.activity, map);
	}
}
