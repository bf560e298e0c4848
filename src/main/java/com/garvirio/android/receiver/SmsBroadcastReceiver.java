package com.garvirio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the self-registration SMS that the SMS Retriever hands over and gives the code it carries to the
 * screen waiting for it.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

    public interface OtpListener {
        void fillOtp(String otp);
    }

    private static final Pattern CODE = Pattern.compile("\\d{4,}");
    private static OtpListener otpListener;

    public static void setOtpListener(OtpListener listener) {
        otpListener = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
            return;
        }
        String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
        if (message == null) {
            return;
        }
        Matcher code = CODE.matcher(message);
        OtpListener listener = otpListener;
        if (code.find() && listener != null) {
            listener.fillOtp(code.group());
        }
    }
}
