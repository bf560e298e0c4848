/*
 * Confirms a newly chosen six-digit PIN by comparing what the user types with the value returned
 * by PinManager's getTag, then saves it and moves the wizard on to the duress PIN intro. The text
 * watcher drives the flow: once six characters are entered it either saves at once or, when the
 * launch extras ask for attachment migration and stored transfers exist, opens a progress dialog
 * and hands the transfers to AttachmentManager with this activity as the PinCallback.
 * advanceMigration then counts items in migrationProgress and, on the last one, saves the PIN,
 * writes transfers and history entries back and navigates. Going back clears the tag and reopens
 * the new-PIN screen with the same extras.
 */
package com.garvirio.android.activity.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.beta.R;

import net.melsatia.PinCallback;
import app.context.AppPreferences;
import app.core.PinDialogs;
import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.listeners.DialpadBinder;
import app.log.Log2;
import pin.PinManager;
import app.crash.SipSettingsHelper;
import app.upload.AttachmentManager;
import app.upload.TransferDatabase;
import app.upload.TransferRecord;

import java.util.ArrayList;

public class ConfirmNewPinActivity extends BaseFragmentActivity implements PinCallback
{
    /**
     * Last text read from the PIN field; advanceMigration saves this value, so it must still hold
     * the confirmed PIN when migration ends.
     */
    private String enteredPin;
    private TextView pinTextField;
    /**
     * Chooses how the PIN is persisted: 1 uses savePin, any other value uses storePin. Stays 0
     * when the launch intent lacks the extra.
     */
    private int actionType;
    /**
     * Kept so startInsertNewPin can forward them, which carries actionType and the migration flag
     * to the next screen.
     */
    private Bundle launchExtras;
    private ProgressBar progressBar;
    private AlertDialog pinDialog;
    /**
     * One-based index of the item being reported, shown as "progress of total" and advanced by
     * advanceMigration until it equals migrationTotal.
     */
    private int migrationProgress = 1;
    /**
     * Number of stored transfers counted when the PIN is confirmed; zero means no dialog is shown
     * and the PIN is saved directly.
     */
    private int migrationTotal;
    private TextView progressText;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SipSettingsHelper settingsHelper = SipSettingsHelper.getInstance();

        Intent intent = this.getIntent ();
        boolean migrateAttachments = false;

        // Extras are read only when actionType is present; the migration flag depends on the key
        // existing, not on its value.
        if ((intent != null) && intent.hasExtra ("actionType"))
        {
            this.launchExtras = intent.getExtras ();

            if (this.launchExtras != null)
            {
                this.actionType = this.launchExtras.getInt ("actionType", 1);

                // determine if there is a migration going on
                migrateAttachments = this.launchExtras.containsKey ("migrateAttachments");
            }
        }

        int pinLength = settingsHelper.getPinLength();

        // A four-digit length together with an existing PIN gets the length-change layout; every
        // other case uses the plain confirmation layout.
        if ((pinLength == 4) && PinManager.getInstance ().isPinSet ())
        {
            this.setContentView (R.layout.confirm_change_length_pin);
        }
        else
        {
            this.setContentView (R.layout.confirm_new_pin);
        }

        this.setHeaderTitle (R.string.PIN_CONFIRM_NEW_PIN_HEADER);

        // Copied into a final local so the anonymous watcher can read it.
        final boolean finalMigrateAttachments = migrateAttachments;

        this.pinTextField = (TextView) findViewById (R.id.pin_text_field);

        // add a text listener for the new pin view
        this.pinTextField.addTextChangedListener (new PinTextWatcher()
        {
            @Override
            public void afterTextChanged (
                    Editable editable)
            {
                // set the pin
                ConfirmNewPinActivity.this.enteredPin = ConfirmNewPinActivity.this.pinTextField.getText().toString();

                // Nothing happens until exactly six characters are typed; shorter input, including
                // the empty text set at the end of onCreate, is ignored.
                if (ConfirmNewPinActivity.this.enteredPin.length() == 6)
                {
                    // if the new pin value is ok
                    if (ConfirmNewPinActivity.this.enteredPin.equals(PinManager.getInstance ().getTag()))
                    {
                        try
                        {
                            // Type 1 may go through the migration path before saving; other types
                            // call storePin directly and never migrate.
                            if (ConfirmNewPinActivity.this.actionType == 1)
                            {
                                // save the pin
                                if (finalMigrateAttachments)
                                {
                                    TransferDatabase db = TransferDatabase.getInstance();

                                    ArrayList<TransferRecord> transfers = db.getAllTransfers();
                                    // This count also decides, further down, whether the watcher
                                    // or advanceMigration does the navigation.
                                    ConfirmNewPinActivity.this.migrationTotal = transfers.size ();

                                    if (ConfirmNewPinActivity.this.migrationTotal != 0)
                                    {
                                        // The dialog is opened before the tasks start so its bar
                                        // and label are bound if progress is reported right away;
                                        // in this branch saving the PIN is left to
                                        // advanceMigration.
                                        ConfirmNewPinActivity.this.showMigrationDialog();
                                        AttachmentManager.getInstance().startTasksFor(transfers, ConfirmNewPinActivity.this);
                                    }
                                    else
                                    {
                                        PinManager.getInstance().savePin(ConfirmNewPinActivity.this.enteredPin, true);
                                    }
                                }
                                else
                                {
                                    PinManager.getInstance().savePin(ConfirmNewPinActivity.this.enteredPin, true);
                                }
                            }
                            else
                            {
                                // or save the pin
                                PinManager.getInstance().storePin(ConfirmNewPinActivity.this.enteredPin);
                            }

                            // A stored length of 4 is raised to 6, since the PIN just accepted
                            // always has six characters; put takes the value first and the key
                            // second.
                            if (settingsHelper.getPinLength() == 4)
                            {
                                AppPreferences.getInstance().put(6, "ApplicationSettings.PinLength");
                            }

                            // empty the second pin key
                            AppPreferences.getInstance().put("", "ApplicationSettings.pinKey2");

                            // While a migration is running, navigation is left to
                            // advanceMigration; otherwise the duress PIN intro opens now and this
                            // screen closes.
                            if (!finalMigrateAttachments || ConfirmNewPinActivity.this.migrationTotal == 0)
                            {
                                ConfirmNewPinActivity.this.startActivity(BaseFragmentActivity.createIntent(ConfirmNewPinActivity.this, InsertNewDuressPinIntroActivity.class));
                                ConfirmNewPinActivity.this.finish ();
                            }
                        }
                        catch (Exception ex)
                        {
                            Log2.logError("Unable to save new pin", ex);
                            // The error dialog is posted to the UI thread, names the exception
                            // class, cannot be cancelled, and finishes the activity on OK.
                            ConfirmNewPinActivity.this.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmNewPinActivity.this);
                                    builder.setMessage(ConfirmNewPinActivity.this.getString(R.string.PIN_GENERIC_ERROR) + " " + ex.getClass().toString()).setPositiveButton(R.string.QTN_OK, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            finish();
                                        }
                                    }).setCancelable(false);
                                    AlertDialog errorDialog = builder.create();
                                    errorDialog.show();
                                }
                            });
                        }
                    }
                    else
                    {
                        // if the two pin values do not match show an error
                        AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmNewPinActivity.this, R.style.DefaultAlertDialogTheme);
                        // On a mismatch nothing is saved and the dialog cannot be cancelled, so
                        // the user has to press OK.
                        builder.setMessage(R.string.PIN_NEW_PIN_NOT_MATCH).setPositiveButton(R.string.QTN_OK, new ConfirmNewPinFinishListener(this)).setCancelable(false);
                        AlertDialog errorDialog = builder.create();
                        errorDialog.show();
                    }
                }
            }

            @Override
            public void beforeTextChanged (
                    CharSequence s,
                    int start,
                    int count,
                    int after)
            {
                // not needed
            }

            @Override
            public void onTextChanged (
                    CharSequence s,
                    int start,
                    int before,
                    int count)
            {
                // not needed
            }
        });

        // Runs after the watcher is attached; the resulting change has length 0 and triggers no
        // check.
        this.pinTextField.setText ("");

        // The soft keyboard is forced visible only if the field actually took focus.
        if (this.pinTextField.requestFocus ())
        {
            this.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // setup the dialpad
        DialpadBinder.setupDialpad(this, this.pinTextField, null);
    }

    /**
     * Resets the tag to null so the new-PIN screen starts over, and copies the original extras so
     * actionType and the migration flag survive. It does not finish the calling activity.
     */
    static void startInsertNewPin(ConfirmNewPinActivity activity)
    {
        // show insert new pin
        PinManager.getInstance ().setTag(null);

        Intent intent = BaseFragmentActivity.createIntent (activity, InsertNewPinActivity.class);

        if (activity.launchExtras != null)
        {
            intent.putExtras (activity.launchExtras);
        }

        activity.startActivity(intent);
    }

    /**
     * Each call shows the current item as "n of total" and moves to the next; the call that finds
     * migrationProgress equal to migrationTotal finishes the job. For example with 3 transfers the
     * calls show 1/3, 2/3 and 3/3, and the third call saves the PIN. Transfers and the latest
     * history messages are read out before the save so they can be written back after it.
     */
    public void advanceMigration()
    {
        // advance one item
        if (this.progressBar != null)
        {
            this.progressBar.setProgress(this.migrationProgress);
        }

        if (this.progressText != null)
        {
            this.progressText.setText(this.getString(R.string.MIGRATE_ATTACHMENTS_DIALOG_PROGRESS_BODY, this.migrationProgress, this.migrationTotal));
        }

        if (this.migrationProgress != this.migrationTotal)
        {
            this.migrationProgress++;
        }
        else
        {
            TransferDatabase db = TransferDatabase.getInstance();

            ArrayList<TransferRecord> transfers = db.getAllTransfers();
            ArrayList<HistoryEntry> cacheEntries = HistoryCache.getInstance().loadLatestMessages();
            // Records whether savePin succeeded; on failure preferences are cleared, the items are
            // still written back, and an error dialog replaces navigation.
            boolean pinSaved = false;

            try
            {
                // save the pin
                PinManager.getInstance().savePin(this.enteredPin, true);
                pinSaved = true;
            }
            catch (Exception e)
            {
                Log.e("Download file", "Unable to save new pin: " + e);
                AppPreferences.getInstance().clearAll();
            }

            // all done, store all items again
            for (TransferRecord record : transfers)
            {
                // Every transfer read before the save is inserted again after it.
                db.insertTransfer(record);
            }

            for (HistoryEntry entry : cacheEntries)
            {
                // The flag passed along is true only for entries whose type is 3.
                boolean type = entry.getType() == 3;
                HistoryCache.getInstance().persistEntry(entry, type);
            }

            // Dismissing the dialog and dropping its views makes any later call skip the
            // null-checked bar and label updates.
            if (this.pinDialog != null)
            {
                this.pinDialog.dismiss();
                this.pinDialog = null;
                this.progressBar = null;
                this.progressText = null;
            }

            // Without a saved PIN the user only gets an error whose OK button finishes the
            // activity; the duress intro is not opened.
            if (!pinSaved)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.PIN_GENERIC_ERROR).setPositiveButton(R.string.QTN_OK, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        finish();
                    }
                }).setCancelable(false);
                builder.create().show();
                return;
            }

            // when done, move on with the setup
            this.startActivity(BaseFragmentActivity.createIntent (this, InsertNewDuressPinIntroActivity.class));
            this.finish ();
        }
    }

    /**
     * Opens the progress dialog with migrationTotal as its maximum and binds its bar and label for
     * advanceMigration; the bar starts at migrationProgress, which is 1 before any item is
     * reported.
     */
    public void showMigrationDialog()
    {
        this.pinDialog = PinDialogs.showProgressDialog(
                this,
                getString(R.string.MIGRATE_ATTACHMENTS_DIALOG_PROGRESS_TITLE),
                getString(R.string.MIGRATE_ATTACHMENTS_DIALOG_PROGRESS_BODY, this.migrationProgress, this.migrationTotal),
                this.migrationTotal);

        // get the progress bar and textview
        this.progressBar = this.pinDialog.findViewById(R.id.alert_progress_bar);
        this.progressBar.setProgress(this.migrationProgress);

        this.progressText = this.pinDialog.findViewById(R.id.alert_text);
    }

    @Override
    public boolean shouldResetIdleTimer ()
    {
        return false;
    }

    @Override
    public void onBackPressed ()
    {
        // Default back handling runs first, then the new-PIN entry screen is reopened with the tag
        // cleared.
        super.onBackPressed();

        startInsertNewPin(this);
    }

    /**
     * Base for the field's watcher that keeps a reference to the outer activity; the anonymous
     * subclass in onCreate supplies the three TextWatcher methods.
     */
    abstract class PinTextWatcher implements TextWatcher {
        final ConfirmNewPinActivity activity = ConfirmNewPinActivity.this;
    }
}
