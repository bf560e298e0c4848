/*
 * Keeps the settings header in step with navigation. Each time the nav controller reaches a new
 * destination, the header TextView on the read-only preferences activity shows that destination's
 * label.
 */
package app.ui.listeners;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.garvirio.android.activity.preference.ReadOnlyPreferencesActivity;
import com.garvirio.beta.R;

public final class ReadOnlyHeaderListener implements NavController.OnDestinationChangedListener {
    public final ReadOnlyPreferencesActivity activity;

    public ReadOnlyHeaderListener(ReadOnlyPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
        AppCompatActivity act = this.activity;
        ((TextView) act.findViewById(R.id.settings_header)).setText(destination.getLabel());
    }
}
