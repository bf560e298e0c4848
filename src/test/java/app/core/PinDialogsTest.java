package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garvirio.android.activity.wizard.InsertNewPinActivity;
import com.garvirio.beta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.upload.TransferDatabase;
import app.upload.TransferRecord;

/** A download refused for want of a PIN: the user is led to set one, and asked about the transfers queued. */
@RunWith(RobolectricTestRunner.class)
public class PinDialogsTest {

    private static AlertDialog confirm(Activity activity, int text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(text), ((TextView) dialog.findViewById(R.id.alert_text)).getText().toString());
        return dialog;
    }

    @Test
    public void queuedTransfersAreOfferedForMigrationWithTheNewPin() {
        TransferDatabase transfers = TransferDatabase.getInstance();
        transfers.ensureDataStore();
        transfers.insertTransfer(new TransferRecord(1000L, "200", true, "f00d", "photo.jpg", 2048, 128, 0,
                false, "nonce", "image/jpeg", "", 3, 5000L, "key", -1L));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PinDialogs.showCantDownloadDialog(activity);
        confirm(activity, R.string.CANT_DOWNLOAD_WITHOUT_PIN).findViewById(R.id.alert_confirm_btn).performClick();
        AlertDialog migrate = confirm(activity, R.string.MIGRATE_ATTACHMENTS_DIALOG_BODY);
        ((CheckBox) migrate.findViewById(R.id.alert_checkbox)).setChecked(true);
        migrate.findViewById(R.id.alert_confirm_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InsertNewPinActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("actionType", 0));
        assertTrue(next.getBooleanExtra("migrateAttachments", false));
    }
}
