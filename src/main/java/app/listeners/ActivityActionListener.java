/*
 * Groups three callbacks for one activity. An activity result closes the activity. A click on an
 * account item opens a contact info screen set up to place a call. A confirmation opens a further
 * PIN dialog. The kind value is fixed at construction and is read only by the result callback.
 */
package app.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;

import app.chat.menu.ItemClickListener;
import app.context.AppPreferences;
import app.core.ActionType;
import app.core.ConfirmCallback;
import app.core.PinDialogs;
import app.model.Account;

import app.actions.ActivityAction;

import com.garvirio.android.activity.ContactInfoActivity;
import com.garvirio.beta.R;

public final class ActivityActionListener implements ItemClickListener, ActivityResultCallback, ConfirmCallback {
    public final Activity activity;
    public final int kind;

    public ActivityActionListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }


    @Override
        public final void onActivityResult(Object activityResult) {
        // Both branches finish the activity, so every kind value gives the same result.
        switch (kind){
            case 1:
                activity.finish();
                break;
                        default:
                activity.finish();
        }

    }

    @Override
        public final void onItemClicked(View view, Object object) {
        Context context = activity;
        // The clicked object must be an Account, or the cast throws. Its domain becomes the phone
        // number and its username becomes the contact name.
        Account account = (Account) object;
        String phoneNumber = account.getDomain();
        String contactName = account.getUsername();
        Intent intent = new Intent(context, ContactInfoActivity.class);
        // The SIP settings choose the contact type. A remote address book gives type 4. Otherwise
        // the type is 0 and the group info flag is also set.
        if (AppPreferences.getInstance().getSettingsManager().getSipSettings().isRemoteAddressBook()) {
            intent.putExtra("CONTACT_TYPE", 4);
        } else {
            intent.putExtra("CONTACT_TYPE", 0);
            intent.putExtra("is_from_group_info_activity", true);
        }
        intent.putExtra("PHONE_NUMBER", phoneNumber);
        intent.putExtra("CONTACT_NAME", contactName);
        intent.putExtra("actionType", ActionType.MAKE_CALL);
        context.startActivity(intent);
    }

    @Override
        public final void onConfirm() {
        // Uses the activity's localized strings for the dialog title and message. A new
        // ActivityAction of kind 9 is passed as the dialog's callback.
        PinDialogs.showConfirmDialog(activity, activity.getString(R.string.PIN_ENABLE_PIN_BUTTON),
                activity.getString(R.string.PIN_ENABLED_DELETE_HISTORY), new ActivityAction(activity, 9));
    }
}
