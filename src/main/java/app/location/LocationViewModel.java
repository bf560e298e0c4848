/*
 * Holds the action type and the location that a location screen works with, filled from the
 * launching intent's extras or set directly.
 */
package app.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.lifecycle.ViewModel;

import com.mapbox.mapboxsdk.Mapbox;
import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import app.core.ActionType2;

public final class LocationViewModel extends ViewModel {
    private Location location;
    private ActionType2 actionType;

    /**
     * Defaults to displaying a location when the intent or its actionType extra is absent. Mapbox
     * is initialised here, on every call, with the access token from string resources.
     */
    public final void parseIntent(Intent intent) {
        actionType = ActionType2.DIPLAY_LOCATION;

        if (intent != null && intent.getSerializableExtra("actionType") != null) {
            actionType = (ActionType2)intent.getSerializableExtra("actionType");
        }

        Mapbox.getInstance(PrivateDroidApplication.getContext(), PrivateDroidApplication.getContext().getString(R.string.MAPBOX_ACCESS_TOKEN));

        // Only the display action builds a new Location. For other actions, or a null intent, the
        // field keeps its earlier value, which stays null until setLocation is called. If either
        // coordinate extra is missing, the new Location stays at latitude and longitude 0. A
        // malformed number makes Double.parseDouble throw NumberFormatException.
        if (intent != null && actionType.equals(ActionType2.DIPLAY_LOCATION)) {
            location = new Location(LocationManager.GPS_PROVIDER);
            String latitude = intent.getStringExtra("latitude");
            String longitude = intent.getStringExtra("longitude");

            if (latitude != null && longitude != null) {
                location.setLatitude(Double.parseDouble(latitude));
                location.setLongitude(Double.parseDouble(longitude));
            }
        }
    }

    public final ActionType2 getActionType() {
        return this.actionType;
    }

    public final Location getLocation() {
        return this.location;
    }

    public final void setLocation(Location location) {
        this.location = location;
    }
}
