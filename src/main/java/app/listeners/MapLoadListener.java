/*
 * Mapbox calls this once a map style has loaded. It hands the loaded Style to
 * MapActivity.onMapLoaded along with the activity given at construction.
 */
package app.listeners;

import com.mapbox.mapboxsdk.maps.Style;

import com.garvirio.android.activity.MapActivity;

public final class MapLoadListener implements Style.OnStyleLoaded {
	public final MapActivity activity;

	public MapLoadListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onStyleLoaded(Style map) {
		MapActivity.onMapLoaded(this.activity, map);
	}
}
