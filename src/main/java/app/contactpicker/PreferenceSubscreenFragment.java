package app.contactpicker;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.j0;
import androidx.preference.PreferenceScreen;
import androidx.preference.f_2;

public class PreferenceSubscreenFragment extends f_2 {
    @Override
    public final void d1(String rootKey) {
        if (this.r() != null) {
            this.e1(this.r().getString("rootKey"));
        } else {
            this.e1(rootKey);
        }
    }

    @Override
    public final void i(PreferenceScreen screen) {
        Fragment fragment = new PreferenceSubscreenFragment();
        Bundle arguments = new Bundle();
        arguments.putString("rootKey", screen.o());
        fragment.R0(arguments);
        j0 transaction = this.C().h();
        transaction.l(this.x(), fragment);
        transaction.e(null);
        transaction.f();
    }
}
