/*
 * Makes every subclass build its views in initViews, which runs once the fragment's view exists;
 * because onViewCreated is final, subclasses cannot bypass that call.
 */
package app.ui.listeners;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class BaseSettingsFragment extends Fragment {
    protected abstract void initViews();

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        initViews();
    }
}
