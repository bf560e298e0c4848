package app.ui.listeners;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvirio.android.activity.preference.ReadOnlyPreferencesActivity;
import com.garvirio.beta.R;

import v0.q_2;

public final class ReadOnlyHeaderListener implements v0.h_2.b_2 {
    public final ReadOnlyPreferencesActivity activity;

    public ReadOnlyHeaderListener(ReadOnlyPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a(q_2 destination) {
        AppCompatActivity act = this.activity;
        ((TextView) act.findViewById(R.id.settings_header)).setText(destination.p());
    }
}
