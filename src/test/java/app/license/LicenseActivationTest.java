package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garvirio.android.activity.LicenseStatusActivity;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.beta.R;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.config.ServerUrls;
import app.context.AppPreferences;
import testing.AppSetup;
import testing.AppStatics;
import testing.Screens;
import testing.TestAccount;
import servers.WebServer;

/**
 * The licence step with no licence server to answer: the app asks four times, then, the first time, lets a grace
 * period run without activating anything; once the grace period is over, the licence is refused. A licence the
 * server grants is recorded where the start-up looks for it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LicenseActivationTest {

    @Before
    public void accountWithNoLicenceServer() throws Exception {
        AppSetup.finishSetup();
        WebServer gone = new WebServer();
        TestAccount.signIn("390001", gone);
        gone.close();
        AppPreferences.getInstance().put("127.0.0.1", "SipAccountSettings.mSipServerIp");
        AppPreferences.getInstance().put(5061, "SipAccountSettings.mSipServerPort");
    }

    @After
    public void forgetTheApp() throws Exception {
        AppStatics.reset();
    }

    @Test
    public void withNoServerTheLicenceStaysNotActivated() throws Exception {
        LicenseStatusActivity licence = openFirstActivation();
        Screens.waitFor("the grace period", () -> LicenseManager.getInstance().getGracePeriodState() == 1);

        assertEquals(licence.getString(R.string.QTN_NO_LIC_DIALOG_TEXT),
                ((TextView) licence.findViewById(R.id.license_status_txv)).getText().toString());
        assertEquals(0, ServerUrls.getLicenseStatus());
        assertEquals("--------", LicenseManager.getActivationId());
        Screens.click(licence, R.id.license_done_button);
        SplashScreenActivity splash = Screens.follow(licence, SplashScreenActivity.class);
        assertTrue(Screens.started(splash, LicenseStatusActivity.class).getBooleanExtra("FLAG_IS_FIRST_ACTIVATION", false));
    }

    @Test
    public void withNoServerAfterTheGracePeriodTheLicenceIsRefused() throws Exception {
        AppPreferences.getInstance().getSettingsManager().getDateStore().setGraceDate(new Date(System.currentTimeMillis() - 60000L));
        LicenseStatusActivity licence = openFirstActivation();
        TextView status = licence.findViewById(R.id.license_status_txv);
        Screens.waitFor("the refusal", () -> status.getText().toString()
                .equals(licence.getString(R.string.BB_TEXT_LICENSE_ALERT_ACTIVATION_ERROR_CONNECTION)));

        assertEquals(3, LicenseManager.getInstance().getLicenseState());
        assertEquals(View.GONE, licence.findViewById(R.id.license_done_button).getVisibility());
        assertEquals(0, ServerUrls.getLicenseStatus());
    }

    @Test
    public void aLicenceTheServerGrantsIsRecordedForTheNextStart() throws Exception {
        // the body of a status answer whose signature LicenseRequester has checked
        String granted = "<license><type>1</type><id>A-1</id><validity>20240101000000,*</validity>"
                + "<serverTime>20250601000000</serverTime><devices>1</devices></license>";
        new StatusHandler(LicenseManager.getInstance()).parse(new ByteArrayInputStream(granted.getBytes("UTF-8")));

        assertEquals(1, ServerUrls.getLicenseStatus());
    }

    private static LicenseStatusActivity openFirstActivation() {
        return Screens.open(LicenseStatusActivity.class, new Intent().putExtra("FLAG_IS_FIRST_ACTIVATION", true));
    }
}
