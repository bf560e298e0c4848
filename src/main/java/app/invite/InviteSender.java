package app.invite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.garvirio.beta.R;

import app.dialog.NotificationHelper;
import app.log.Log2;

// Invites a phone number to the app with a text message the user sends from the SMS app.
public final class InviteSender {
    private final Activity activity;

    public InviteSender(Activity activity) {
        this.activity = activity;
    }

    public void send(String number) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", activity.getString(R.string.INVITE_SMS_TEXT, activity.getString(R.string.app_name)));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log2.logError("InviteSender: no SMS app for " + number, e);
            NotificationHelper.getInstance().showToastFromRes(R.string.QTN_VIRAL_DISTRIB_CANCEL);
        }
    }
}
