/*
 * Builds the custom AlertDialogs used around PIN setup and launches the PIN entry screen. Each
 * dialog inflates a layout, fills its title and text, wires button listeners, and is
 * non-cancelable, so only its buttons close it. After show, sizeDialog widens it to 80% of the
 * activity's visible width. A static migrateAttachments flag links the steps:
 * showMigrateAttachmentsDialog clears it, the dialog's checkbox sets it through
 * MigrateCheckListener, and openInsertPin reads it when launching InsertNewPinActivity. Being
 * static, the flag keeps its value between dialogs until changed.
 */
package app.core;

import android.graphics.drawable.ColorDrawable;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.actions.ActivityAction;
import com.garvirio.android.activity.BaseFragmentActivity;
import app.callbacks.CheckboxCallback;
import app.listeners.DialogDismissListener;
import app.ui.listeners.PreferenceClickListener;
import app.upload.TransferDatabase;
import app.wizard.callbacks.WizardClickListener;

import com.garvirio.android.activity.wizard.InsertNewPinActivity;
import com.garvirio.android.activity.wizard.RegistrationClickListener;
import com.garvirio.android.activity.wizard.WizardDialogClickListener;
import com.garvirio.beta.R;

public final class PinDialogs {

    /**
     * Starts false and is reset only when the migrate dialog is shown with uploads pending.
     */
    private static boolean migrateAttachments;

    /**
     * Launches InsertNewPinActivity with actionType 1. The migrateAttachments extra is added only
     * when the flag is true, so otherwise the receiver finds it absent rather than false.
     */
    public static void openInsertPin(Activity activity) {
        final Intent intent = BaseFragmentActivity
            .createIntent(activity, InsertNewPinActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putInt("actionType", 1);
        if (PinDialogs.migrateAttachments) {
            bundle.putBoolean("migrateAttachments", true);
        }
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Called after show in every dialog here. The width becomes 80% of the visible frame and the
     * height is kept. ColorDrawable(0) makes the window background transparent, so only the
     * inflated layout draws.
     */
    private static void sizeDialog(Activity activity, AlertDialog dialog) {
        final Rect r = new Rect();

        // Without an activity window nothing is resized, and the dialog keeps its default size.
        if (activity.getWindow() != null) {
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

            if (dialog.getWindow() != null) {
                // The cast truncates: a 1081 px frame gives 864.8, which becomes 864.
                dialog.getWindow().setLayout((int) ((float) r.width() * 0.80F),
                    dialog.getWindow().getAttributes().height);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
        }
    }

    /**
     * OK goes to WizardClickListener with the callback, and Cancel to PreferenceClickListener with
     * code 3. The shown dialog is returned so the caller can dismiss it.
     */
    public static AlertDialog showConfirmDialog(
        final Activity activity,
        String title,
        String text,
        ConfirmCallback callback) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View dialogView = activity.getLayoutInflater()
            .inflate(R.layout.generic_alert_layout_2_buttons, null);

        builder.setView(dialogView);
        // Back key and outside taps do nothing, so only the buttons end the dialog.
        builder.setCancelable(false);

        final AlertDialog alertDialog = builder.create();

        final TextView titleText = (TextView)dialogView.findViewById(R.id.alert_title);
        titleText.setText(title);

        final TextView contentText = (TextView)dialogView.findViewById(R.id.alert_text);
        contentText.setText(text);

        final Button okBtn = (Button)dialogView.findViewById(R.id.alert_confirm_btn);
        okBtn.setOnClickListener(new WizardClickListener(alertDialog, callback));

        final Button cancelBtn = (Button)dialogView.findViewById(R.id.alert_abort_btn);
        cancelBtn.setOnClickListener(new PreferenceClickListener(alertDialog, 3));

        alertDialog.show();

        PinDialogs.sizeDialog(activity, alertDialog);

        return alertDialog;
    }

    /**
     * Single-button dialog: its OK button goes to RegistrationClickListener, and there is no
     * separate dismiss button.
     */
    public static void showEnablePinDialog(Activity activity) {

        final String title = activity.getString(R.string.PIN_ENABLE_PIN_BUTTON);
        final String text = activity.getString(R.string.PIN_MANDATORY_LABEL);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View dialogView = activity.getLayoutInflater()
            .inflate(R.layout.generic_alert_layout, null);

        builder.setView(dialogView);
        builder.setCancelable(false);

        final AlertDialog alertDialog = builder.create();

        final TextView titleText = (TextView)dialogView.findViewById(R.id.alert_title);
        titleText.setText(title);

        final TextView contentText = (TextView)dialogView.findViewById(R.id.alert_text);
        contentText.setText(text);

        final Button okBtn = (Button)dialogView.findViewById(R.id.alert_confirm_btn);
        okBtn.setOnClickListener(new RegistrationClickListener(alertDialog));

        alertDialog.show();

        PinDialogs.sizeDialog(activity, alertDialog);
    }

    /**
     * The upload row count decides the path. With any rows, the method asks about migrating
     * attachments; with none, it opens InsertNewPinActivity directly with actionType 1.
     */
    public static void showMigrateAttachmentsDialog(Activity activity) {

        final TransferDatabase tdb = TransferDatabase.getInstance();
        Cursor cursor = tdb.queryAll();

        int numberOfUploads = 0;

        // A null cursor counts as zero uploads. The cursor is closed as soon as it has been
        // counted.
        if (cursor != null) {
            numberOfUploads = cursor.getCount();
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        if (numberOfUploads > 0) {
            // Reset so a choice from an earlier dialog does not carry into this one.
            PinDialogs.migrateAttachments = false;

            final String title = activity.getString(R.string.PIN_ENABLE_PIN_BUTTON);
            final String text = activity.getString(R.string.MIGRATE_ATTACHMENTS_DIALOG_BODY);
            final String checkboxText = activity.getString(
                R.string.MIGRATE_ATTACHMENTS_DIALOG_CHECKBOX_TEXT);

            // Passing a non-null callback means MigrateCheckListener forwards every check change
            // to the flag.
            final CheckboxCallback checkCallback = new CheckboxCallback(4);

            // OK runs ActivityAction code 9 through WizardDialogClickListener, and Cancel
            // dismisses through DialogDismissListener.
            final ActivityAction onConfirmCallback = new ActivityAction(activity, 9);

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final View dialogView = activity.getLayoutInflater()
                .inflate(R.layout.generic_alert_layout_2_buttons_with_checkbox, null);

            builder.setView(dialogView);
            builder.setCancelable(false);
            final AlertDialog alertDialog = builder.create();

            final TextView titleText = (TextView)dialogView.findViewById(R.id.alert_title);
            titleText.setText(title);

            final TextView contentText = (TextView)dialogView.findViewById(R.id.alert_text);
            contentText.setText(text);
            final CheckBox contentCheckbox = (CheckBox)dialogView.findViewById(R.id.alert_checkbox);
            contentCheckbox.setText(checkboxText);
            contentCheckbox.setOnCheckedChangeListener(new MigrateCheckListener(checkCallback));

            final Button okBtn = (Button)dialogView.findViewById(R.id.alert_confirm_btn);
            okBtn.setOnClickListener(new WizardDialogClickListener(alertDialog, onConfirmCallback));

            final Button cancelBtn = (Button)dialogView.findViewById(R.id.alert_abort_btn);
            cancelBtn.setOnClickListener(new DialogDismissListener(alertDialog, 3));

            alertDialog.show();

            PinDialogs.sizeDialog(activity, alertDialog);
        } else {
            final Intent intent = BaseFragmentActivity
                .createIntent(activity, InsertNewPinActivity.class);
            // Unlike openInsertPin, this path puts the extra straight on the intent and never
            // consults migrateAttachments.
            intent.putExtra("actionType", 1);
            activity.startActivity(intent);
        }

    }

    /**
     * Reuses showConfirmDialog with ActivityAction code 6 as the confirm callback, and the
     * returned dialog is dropped.
     */
    public static void showCantDownloadDialog(Activity activity) {
        PinDialogs.showConfirmDialog(
            activity,
            activity.getString(R.string.PIN_ENABLE_PIN_BUTTON),
            activity.getString(R.string.CANT_DOWNLOAD_WITHOUT_PIN),
            new ActivityAction(activity, 6));
    }

    /**
     * The progress bar is determinate with totalRetries as its max. Nothing here sets progress, so
     * callers update the bar in the returned dialog.
     */
    public static AlertDialog showProgressDialog(
        Activity activity, String title, String text, int totalRetries) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View dialogView = activity.getLayoutInflater()
            .inflate(R.layout.generic_progress_layout, null);

        builder.setView(dialogView);
        builder.setCancelable(false);

        final AlertDialog alertDialog = builder.create();

        final TextView titleText = (TextView) dialogView.findViewById(R.id.alert_title);
        titleText.setText(title);

        final TextView contentText = (TextView) dialogView.findViewById(R.id.alert_text);
        contentText.setText(text);

        final ProgressBar progressBar = (ProgressBar) dialogView
            .findViewById(R.id.alert_progress_bar);

        progressBar.setIndeterminate(false);
        progressBar.setMax(totalRetries);

        alertDialog.show();

        PinDialogs.sizeDialog(activity, alertDialog);

        return alertDialog;
    }

    /**
     * MigrateCheckListener calls this on every checkbox change.
     */
    public static void setMigrateAttachments(boolean migrateAttachments) {
        PinDialogs.migrateAttachments = migrateAttachments;
    }

}
