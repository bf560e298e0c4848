package app.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.hardware.biometrics.BiometricManager;
import android.widget.TextView;

import com.garvirio.android.activity.wizard.EnableBiometricIntroActivity;
import com.garvirio.beta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;

import pin.PinManager;

/** Turning on biometric unlock after the PIN is entered, on phones that cannot do it. */
@RunWith(RobolectricTestRunner.class)
public class BiometricEnrolmentTest {

    private static AlertDialog enable() {
        PinManager.getInstance().setTag("1234");
        EnableBiometricIntroActivity screen = Robolectric.buildActivity(EnableBiometricIntroActivity.class).setup().get();
        screen.findViewById(R.id.enable_biometric_continue).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void withoutBiometricHardwareTheUserIsToldSo() {
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        AlertDialog dialog = enable();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ERROR_NO_BIOMETRIC_HARDWARE_FOUND),
                ((TextView) dialog.findViewById(R.id.alert_text)).getText().toString());
        dialog.findViewById(R.id.alert_confirm_btn).performClick();
        assertFalse(dialog.isShowing());
    }
}
