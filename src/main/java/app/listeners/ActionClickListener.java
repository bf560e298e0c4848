package app.listeners;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import app.groupchat.GroupMemberAdapter;
import app.model.Account;

import com.garvirio.android.activity.GroupInfoActivity;
import com.garvirio.android.activity.preference.SecurityPreferencesFragment;
import com.garvirio.android.activity.wizard.SelfRegistrationAskOtpActivity;
import com.garvirio.android.activity.wizard.SelfRegistrationCheckOtpActivity;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.hbb20.CountryCodePicker;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public ActionClickListener(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                GroupInfoActivity.dismissAndRefresh((GroupInfoActivity) target, (AlertDialog) extra);
                return;
            case 1:
                SecurityPreferencesFragment.sendCsrAndDismiss((SecurityPreferencesFragment) target, (AlertDialog) extra);
                return;
            case 2:
                SelfRegistrationAskOtpActivity.confirmPhoneNumber((SelfRegistrationAskOtpActivity) target, (CountryCodePicker) extra);
                return;
            case 3:
                SelfRegistrationCheckOtpActivity.resendCode((SelfRegistrationCheckOtpActivity) target, (TextInputEditText) extra);
                return;
            case 4:
                GroupMemberAdapter.onDetailClick((GroupMemberAdapter) target, (Account) extra, view);
                return;
            default:
                ContactHistoryActivity.toggleToolsPanel((ContactHistoryActivity) target, (ImageView) extra);
                return;
        }
    }
}
