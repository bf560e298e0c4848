package app.context;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.service.MjsipService;

import java.text.DateFormat;
import java.util.Date;

import app.alarm.AlarmScheduler;
import app.call2.CallHandler;
import app.call2.SipConnector;
import app.callstate.CallStateMachine;
import app.device.ImsiReader;
import app.info.AppInfo;
import app.license.LicenseManager;
import zorg.platform.android.AndroidPlatform;
import zorg.platform.android.impl.AndroidFactory;

/**
 * The SIP side of the app: the call state machine, the SIP connector and the service that hosts them.
 */
public final class PushManager {
    public static CallStateMachine callManager;
    public static final ConfigurationMode mediaState = new ConfigurationMode();

    private static PushManager instance;
    private static boolean sipServiceRunning;

    private SipConnector sipConnector;

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /** Creates the call state machine; it starts offline. */
    public synchronized void init() {
        if (callManager == null) {
            callManager = new CallStateMachine();
        }
    }

    /** Sets up the SIP connector and the call controller once the settings can be read. */
    public synchronized void resume() {
        init();
        if (sipConnector == null) {
            sipConnector = new SipConnector();
            CallHandler.getInstance().setLicenseManager(LicenseManager.getInstance());
        }
    }

    /** Makes sure the ZRTP platform (its random generator and cache) is set up. */
    public void initEncryption() {
        AndroidPlatform.init(new AndroidFactory(), PrivateDroidApplication.getContext());
    }

    public SipConnector getSipConnector() {
        return sipConnector;
    }

    /** Starts the SIP service; force makes it register again at once. */
    public void connect(Context context, boolean force) {
        resume();
        Intent intent = new Intent(context, MjsipService.class);
        intent.putExtra("FORCE_RECONNECT", force);
        ContextCompat.startForegroundService(context, intent);
        sipServiceRunning = true;
    }

    public static boolean isMjsipServiceRunning() {
        return sipServiceRunning;
    }

    /** Stops the SIP service: it goes offline and stops the connector. */
    public static void stopSipService(Context context) {
        context.stopService(new Intent(context, MjsipService.class));
        sipServiceRunning = false;
    }

    /** Leaves: no more SIP service, registration loop or re-REGISTER alarm. */
    public static void exitApp() {
        stopSipService(PrivateDroidApplication.getContext());
        if (instance != null && instance.sipConnector != null) {
            instance.sipConnector.stopRegisterAlarm();
        }
    }

    /** Cancels the re-REGISTER alarm. */
    public static void cancelAlarmFor(Context context) {
        AlarmScheduler.cancelAlarm(context, 2);
    }

    /** True when the SIM is not the one the account was registered with. */
    public static boolean isSimChanged2() {
        String imsi = ImsiReader.getImsi();
        return imsi != null && !imsi.equals(AppPreferences.getInstance().getString("RegistrationSettings.mRegisteredImsi", ""));
    }

    /** Keeps the time of this start (shown as the last logon in the security settings). */
    public static void updateStartDate() {
        AppPreferences.getInstance().put(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date()),
                "ApplicationSettings.lastStartDate");
    }

    /** How this edition gets its configuration: 2 by self registration (OTP), 3 by provisioning. */
    public static final class ConfigurationMode {
        public int getState() {
            return AppInfo.getInstance().supportsSelfRegistration() ? 2 : 3;
        }
    }
}
