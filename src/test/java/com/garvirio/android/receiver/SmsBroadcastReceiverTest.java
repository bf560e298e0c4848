package com.garvirio.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The self-registration SMS handed over by the SMS Retriever fills the code of the waiting screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmsBroadcastReceiverTest {

    private final List<String> codes = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private SmsBroadcastReceiver receiver;

    @Before
    public void registerAsTheOtpScreenDoes() {
        receiver = new SmsBroadcastReceiver();
        context.registerReceiver(receiver, new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"));
        SmsBroadcastReceiver.setOtpListener(codes::add);
    }

    @After
    public void unregister() {
        context.unregisterReceiver(receiver);
        SmsBroadcastReceiver.setOtpListener(null);
    }

    private void deliver(int statusCode, String message) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        intent.putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode));
        intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCodeOfTheRetrievedSmsReachesTheScreen() {
        deliver(CommonStatusCodes.SUCCESS, "<#> Your registration code is 482913\nFA+9qCX9VSu");
        assertEquals(List.of("482913"), codes);
    }

    @Test
    public void aRetrieverTimeoutFillsNothing() {
        deliver(CommonStatusCodes.TIMEOUT, null);
        assertTrue(codes.isEmpty());
    }
}
