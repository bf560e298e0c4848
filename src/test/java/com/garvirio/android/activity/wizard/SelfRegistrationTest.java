package com.garvirio.android.activity.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import app.config.ServerUrls;
import app.context.AppPreferences;
import listeners.ConferenceCallTask;
import testing.AppStatics;
import testing.Screens;
import servers.WebServer;
import servers.SelfRegistrationServer;

/** Self-registration by phone number: the OTP asked for, read from the SMS or typed, the limits on both, and a SIM change. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SelfRegistrationTest {
    private WebServer server;
    private SelfRegistrationServer registration;

    @Before
    public void startServer() throws Exception {
        server = new WebServer();
        registration = new SelfRegistrationServer(server);
        ServerUrls.setFirstLaunch(false);
        ServerUrls.setWebServiceUri(server.baseUrl());
    }

    @After
    public void stopServer() throws Exception {
        AppStatics.reset();
        server.close();
    }

    @Test
    public void theOtpFromTheSmsIsCheckedWithoutTyping() throws Exception {
        SelfRegistrationCheckOtpActivity check = askOtp();
        new ConferenceCallTask(check, 5).onSuccess(null);
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code is " + registration.otp() + "\nFA+9qCX9VSu");
        // sent as by Play services, which holds the permission the screen asks of the sender
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        RuntimeEnvironment.getApplication().sendBroadcast(sms);

        Intent next = Screens.startedLater(check, SplashScreenActivity.class);
        assertEquals("CONNECTION_WIZARD", String.valueOf(next.getSerializableExtra("step_key")));
        assertEquals(0, AppPreferences.getInstance().getInt(-1, "ApplicationSettings.selfRegistrationCount"));
    }

    @Test
    public void aWrongOtpIsShownOnItsField() throws Exception {
        SelfRegistrationCheckOtpActivity check = askOtp();
        Screens.type(check, R.id.insertOtp_TextInputEditText, "000000");
        Screens.click(check, R.id.continue_btn);
        server.take("/SelfRegistration/check_otp", 5000);
        TextInputLayout field = check.findViewById(R.id.insertOtp_TextInputLayout);
        Screens.waitFor("the error", () -> field.getError() != null);

        assertEquals(check.getString(R.string.SELF_REGISTRATION_INVALID_OTP_CODE), field.getError().toString());
        assertNull(Shadows.shadowOf(check).getNextStartedActivity());
        assertEquals(0, AppPreferences.getInstance().getInt(0, "Settings.checkOtpStatus"));
    }

    @Test
    public void theServersOtpLimitIsShown() throws Exception {
        registration.otpLimit = 0;
        SelfRegistrationAskOtpActivity ask = confirmNumber();
        server.take("/SelfRegistration/ask_otp", 5000);
        Screens.waitFor("the error", () -> Screens.dialogText(R.id.alert_text)
                .equals(ask.getString(R.string.SELF_REGISTRATION_MAX_OTP_REQUEST)));
        assertNull(Shadows.shadowOf(ask).getNextStartedActivity());
    }

    @Test
    public void afterThreeRequestsNoOtpIsAsked() throws Exception {
        AppPreferences.getInstance().put(3, "ApplicationSettings.selfRegistrationCount");
        SelfRegistrationAskOtpActivity ask = Screens.open(SelfRegistrationAskOtpActivity.class, new Intent());
        Screens.type(ask, R.id.phoneNumberTextInputEditText, "3471234567");
        Screens.click(ask, R.id.continue_btn);

        assertEquals(ask.getString(R.string.SELF_REGISTRATION_MAX_ATTEMPTS_REACHED), Screens.dialogText(R.id.alert_text));
        try {
            server.take("/SelfRegistration/", 500);
            throw new IllegalStateException("an OTP was asked for");
        } catch (AssertionError expected) {
            // nothing sent
        }
    }

    @Test
    public void resendingTheCodeAsksTheServerAgainAndWaitsBeforeAllowingAnother() throws Exception {
        SelfRegistrationCheckOtpActivity check = askOtp();
        server.take("/SelfRegistration/ask_otp", 5000);
        registration.askedNumber = null;
        Screens.click(check, R.id.resendCode_txv);
        server.take("/SelfRegistration/ask_otp", 5000);
        assertTrue(registration.askedNumber.endsWith("3471234567"));
        Screens.waitFor("the request counted",
                () -> AppPreferences.getInstance().getInt(0, "ApplicationSettings.selfRegistrationCount") == 2);
        assertFalse(check.findViewById(R.id.resendCode_txv).isEnabled());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(check.findViewById(R.id.resendCode_txv).isEnabled());
    }

    @Test
    public void wrongNumberGoesBackToTheNumberScreenWhichStillOffersToEnterTheOtp() throws Exception {
        SelfRegistrationCheckOtpActivity check = askOtp();
        Screens.click(check, R.id.wrongNumber_txv);
        assertTrue(check.isFinishing());
        SelfRegistrationAskOtpActivity ask = Screens.follow(check, SelfRegistrationAskOtpActivity.class);
        assertEquals(android.view.View.VISIBLE, ask.findViewById(R.id.insertOtp_btn).getVisibility());
        assertNull(Shadows.shadowOf(ask).getNextStartedActivity());
        Screens.click(ask, R.id.insertOtp_btn);
        assertTrue(Screens.started(ask, SelfRegistrationCheckOtpActivity.class).getStringExtra("PHONE_NUMBER").endsWith("3471234567"));
    }

    @Test
    public void aNewSimReRegistersTheAccountWithItsPassword() throws Exception {
        AppPreferences settings = AppPreferences.getInstance();
        settings.put(200, "RegistrationSettings.mStatus");
        settings.put("222010000000001", "RegistrationSettings.mRegisteredImsi");
        settings.put("kept-pw", "RegistrationSettings.mPassword");
        settings.put("127.0.0.1", "SipAccountSettings.mSipServerIp");
        android.app.Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Shadows.shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setSubscriberId("222010000000002");

        ConfigurationWizardRegistrationActivity register = Screens.open(ConfigurationWizardRegistrationActivity.class, new Intent());
        Screens.click(register, R.id.connectionWizartStartSelfregistration_btn);
        server.take("/SelfRegistration/createaccount", 10000);
        assertTrue(registration.holdsPassword(registration.user(), "rendezvous.example", "kept-pw"));
        assertTrue(registration.accountMessage.startsWith("(R002):"));
        Screens.waitFor("the account registered again", () -> settings.getInt(0, "RegistrationSettings.mStatus") == 200
                && "222010000000002".equals(settings.getString("RegistrationSettings.mRegisteredImsi", "")));
        assertEquals("kept-pw", settings.getSettingsManager().getConfig().getSipAccount().getPassword());
    }

    private SelfRegistrationCheckOtpActivity askOtp() throws Exception {
        SelfRegistrationAskOtpActivity ask = confirmNumber();
        SelfRegistrationCheckOtpActivity check = Screens.followLater(ask, SelfRegistrationCheckOtpActivity.class);
        assertEquals(1, AppPreferences.getInstance().getInt(0, "ApplicationSettings.selfRegistrationCount"));
        return check;
    }

    private static SelfRegistrationAskOtpActivity confirmNumber() {
        SelfRegistrationAskOtpActivity ask = Screens.open(SelfRegistrationAskOtpActivity.class, new Intent());
        Screens.type(ask, R.id.phoneNumberTextInputEditText, "3471234567");
        Screens.click(ask, R.id.continue_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.alert_confirm_btn).performClick();
        return ask;
    }
}
