package app.viewmodel;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

import com.garvirio.android.activity.wizard.ConfigurationWizardTestUserDataActivity;
import com.garvirio.beta.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.context.AppPreferences;
import testing.Await;
import testing.SipAccount;

/** The wizard's test of the entered SIP account: a REGISTER to the registrar, and what the user is told. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionViewModelTest {
    @Rule
    public final SipAccount account = new SipAccount();

    @Test
    public void anAcceptedRegistrationSaysTheDataIsRight() throws Exception {
        assertEquals(R.string.BB_TEXT_CONFIG_WIZARD_INPUT_DATA_OK, testTheAccount());
    }

    @Test
    public void aRefusedRegistrationSaysTheLoginIsWrong() throws Exception {
        account.peer.registerAnswer = 403;
        assertEquals(R.string.BB_TEXT_CONFIG_WIZARD_INPUT_INVALID_LOGIN_DATA, testTheAccount());
    }

    @Test
    public void aWrongPasswordSaysTheLoginIsWrongAfterOneAnsweredChallenge() throws Exception {
        AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().setPassword("n0t-the-pw");
        assertEquals(R.string.BB_TEXT_CONFIG_WIZARD_INPUT_INVALID_LOGIN_DATA, testTheAccount());
        assertEquals(2, account.peer.registers.size());
    }

    private int testTheAccount() throws InterruptedException {
        Robolectric.buildActivity(ConfigurationWizardTestUserDataActivity.class).setup();
        Await.until("the result shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) shown.findViewById(R.id.alert_text)).getText().toString();
        return text.equals(RuntimeEnvironment.getApplication().getString(R.string.BB_TEXT_CONFIG_WIZARD_INPUT_DATA_OK))
                ? R.string.BB_TEXT_CONFIG_WIZARD_INPUT_DATA_OK : R.string.BB_TEXT_CONFIG_WIZARD_INPUT_INVALID_LOGIN_DATA;
    }
}
