/*
 * Shows one screen of the root preferences XML and opens each nested preference screen as a new
 * instance of itself. The nested screen's key travels in the fragment arguments under rootKey,
 * which takes precedence over the rootKey the framework passes in.
 */
package app.contactpicker;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.garvirio.beta.R;

public class PreferenceSubscreenFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (this.getArguments() != null) {
            this.setPreferencesFromResource(R.xml.root_preferences, this.getArguments().getString("rootKey"));
        } else {
            this.setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }
    }

    @Override
    public final void onNavigateToScreen(PreferenceScreen screen) {
        Fragment fragment = new PreferenceSubscreenFragment();
        Bundle arguments = new Bundle();
        arguments.putString("rootKey", screen.getKey());
        fragment.setArguments(arguments);
        FragmentTransaction transaction = this.getParentFragmentManager().beginTransaction();
        // Replaces this fragment in its own container, and the back stack entry lets Back return
        // to the parent screen.
        transaction.replace(this.getId(), fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
