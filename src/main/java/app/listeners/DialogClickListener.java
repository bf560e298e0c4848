package app.listeners;

import android.app.Activity;
import android.view.View;

import app.contacthistory.ui.HistoryCache;
import app.contactpicker.DialPadFragment;
import app.core.ConfirmCallback;
import app.core.PinDialogs;

import com.garvirio.android.activity.AppLockedActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.preference.SecurityPreferencesFragment;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

public final class DialogClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                AppLockedActivity.openCallProgress((AppLockedActivity) target);
                return;
            case 1:
                ((Activity) target).finish();
                return;
            case 2:
                MainActivity.dismissBiometricDialogAndEnable((MainActivity) target);
                return;
            case 5: {
                Activity activity = ((SecurityPreferencesFragment) target).requireActivity();
                PinDialogs.showConfirmDialog(activity, activity.getString(R.string.MENU_DELETE_HISTORY),
                    activity.getString(R.string.DELETE_ALL_HISTORY_CONFIRMATION_TEXT), new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            HistoryCache.getInstance().clearAll();
                        }
                    });
                return;
            }
            case 6:
                DialPadFragment.deleteLastDigit((DialPadFragment) target);
                return;
            default:
                ContactHistoryActivity.scrollToPreviousOccurrence((ContactHistoryActivity) target);
                return;
        }
    }
}
