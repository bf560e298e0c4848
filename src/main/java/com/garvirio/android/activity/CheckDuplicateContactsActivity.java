/*
 * Finds device contacts that share a phone number and lists them, with buttons that re-sort the
 * result by number or by name. onCreate builds the views and, on Android M and later, checks both
 * contact permissions; if any is missing it requests them and leaves the scan to
 * onRequestPermissionsResult. loadDuplicateContacts resets the screen and runs
 * DuplicateContactsTask on the thread pool. The task's background step loads all contacts, makes
 * two comparison passes and reports progress through updateProgress, and its onPostExecute
 * installs a ContactsAdapter and switches between the list and the empty-result text. The running
 * task is kept in the task field so that the back key can cancel it and the refresh item can check
 * whether it has finished.
 */
package com.garvirio.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.contacts.ContactsProvider;
import app.contacts.PhoneContact;
import app.core.ThemeUtils;
import app.listeners.DismissAndFinishListener;
import app.listeners.OpenAppSettingsListener;
import app.messages.ContactsAdapter;

import com.garvirio.beta.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public class CheckDuplicateContactsActivity extends AppCompatActivity  {

    public static final int STATE_IDLE             = 0;

    /**
     * Holds the last started scan. The background loop reads it to see whether the scan was
     * cancelled, and the refresh item only restarts once its status is FINISHED.
     */
    public AsyncTask task;
    public ContactsAdapter adapter;
    /**
     * Replaced by an empty list when a scan starts and by the scan result in onPostExecute; the
     * sort helpers reorder whichever list they are given in place.
     */
    ArrayList<PhoneContact> duplicateContacts;

    private TextView noDuplicateText;
    private ProgressBar progressBar;
     private LinearLayout contentLayout;
    private LinearLayout sortButtonContainer;
    private LinearLayout progressLayout;
    private ListView listView;

    TextView progressDescription;

    /**
     * Both permissions are checked and requested together, and the scan only starts once neither
     * is denied.
     */
    private final String[] contactPermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    // Static class to hold a reference to the activity and to avoid memory leaks
    private static final class DuplicateContactsTask extends AsyncTask<Void, Void, ArrayList<PhoneContact>> {

        private final WeakReference<Activity> activityRef;

        DuplicateContactsTask( Activity activity )	{
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Runs off the UI thread, so the status text changes go through runOnUiThread. The
         * activity is fetched from the weak reference again after the contacts load, which can
         * take a long time.
         */
        @Override
        protected ArrayList<PhoneContact> doInBackground( Void... params )	{

            CheckDuplicateContactsActivity activity = (CheckDuplicateContactsActivity) activityRef.get();
            String task = activityRef.get().getString(R.string.CONTACTS_DUPLICATE_LOAD_CONTACTS_LIST);
            activity.runOnUiThread(new DuplicateContactsTextUpdater(activity, task));

            // Everything below compares against this full list: the first pass picks out the
            // numbers that repeat and the second pass maps them back to contacts.
            final ArrayList<PhoneContact> phoneContacts = ContactsProvider.loadAllContacts(activityRef.get());

            activity = (CheckDuplicateContactsActivity) activityRef.get();
            task = activityRef.get().getString(R.string.CONTACTS_DUPLICATE_FIND_DUPLICATE_CONTACTS);
            activity.runOnUiThread(new DuplicateContactsTextUpdater(activity, task));

            final Context context = activityRef.get();

            // The whole comparison runs while holding the ContactsProvider class monitor, so it
            // cannot overlap any other block synchronized on that class.
            synchronized (ContactsProvider.class) {
                final ArrayList<PhoneContact> duplicates = new ArrayList<>();
                final HashSet<String> uniqueNumbers = new HashSet<>();
                final HashSet<String> duplicateNumbers = new HashSet<>();
                int matchedCount = 0;
                int scannedCount = 0;

                // First pass: collect the numbers that occur more than once
                for (PhoneContact contact : phoneContacts) {
                    // An exact string hit counts as a duplicate at once. Otherwise the number is
                    // compared with every kept number through PhoneNumberUtils.compare, so this
                    // pass grows quadratically with the contact count.
                    if (!uniqueNumbers.contains(contact.getNumber())) {
                        String number = contact.getNumber();
                        Iterator<String> iterator = uniqueNumbers.iterator();
                        boolean sameNumberFound;
                        while (true) {
                            if (!iterator.hasNext()) {
                                sameNumberFound = false;
                                break;
                            }
                            // The loose comparison lets numbers that differ only in formatting
                            // count as the same. Only the later number goes into duplicateNumbers;
                            // the earlier one stays in uniqueNumbers and is picked up by the
                            // second pass.
                            if (PhoneNumberUtils.compare(number, iterator.next())) {
                                sameNumberFound = true;
                                break;
                            }
                        }
                        if (!sameNumberFound) {
                            uniqueNumbers.add(contact.getNumber());
                        } else {
                            duplicateNumbers.add(contact.getNumber());
                        }
                    } else {
                        // Example: numbers A, B, A scan as A kept, B kept (if it does not match
                        // A), then A hits the set exactly, leaving duplicateNumbers = {A}; the
                        // second pass then lists the first and third contacts.
                        duplicateNumbers.add(contact.getNumber());
                    }
                    scannedCount++;
                    // When the weak reference has been cleared there is no activity to report to,
                    // so the progress and cancellation checks are skipped and the loop runs to the
                    // end.
                    if (!(context instanceof CheckDuplicateContactsActivity)) {
                        continue;
                    }
                    ((CheckDuplicateContactsActivity) context).updateProgress(scannedCount, phoneContacts.size());
                    // A cancelled task stops scanning; AsyncTask then calls onCancelled instead of
                    // onPostExecute, so the partial result is not shown.
                    if (((CheckDuplicateContactsActivity) context).task != null
                            && ((CheckDuplicateContactsActivity) context).task.isCancelled()) {
                        break;
                    }
                }

                // Second pass: gather the contacts whose number is one of the duplicated numbers
                for (PhoneContact contact : phoneContacts) {
                    // Each contact is tested against every duplicated number, so a contact with
                    // any matching number is included, whether or not its own string was the one
                    // recorded.
                    for (String number : duplicateNumbers) {
                        // The contains check keeps a contact that matches several recorded numbers
                        // from being listed more than once.
                        if (PhoneNumberUtils.compare(number, contact.getNumber()) && !duplicates.contains(contact)) {
                            duplicates.add(contact);
                        }
                    }
                    // The progress bar restarts here from 0 up to the contact count, so it fills
                    // once per pass.
                    matchedCount++;
                    if (!(context instanceof CheckDuplicateContactsActivity)) {
                        continue;
                    }
                    ((CheckDuplicateContactsActivity) context).updateProgress(matchedCount, phoneContacts.size());
                    if (((CheckDuplicateContactsActivity) context).task != null
                            && ((CheckDuplicateContactsActivity) context).task.isCancelled()) {
                        break;
                    }
                }
                return duplicates;
            }

        }

        /**
         * Runs on the calling thread inside executeOnExecutor, so it turns the progress layout
         * back on right after loadDuplicateContacts has hidden it.
         */
        @Override
        protected void onPreExecute()	{
            if ( activityRef.get() instanceof CheckDuplicateContactsActivity )
                ((CheckDuplicateContactsActivity) activityRef.get()).setProgressVisible( true );
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread only when the task was not cancelled; the view updates inside are
         * skipped if the activity reference has been cleared.
         */
        @Override
        protected void onPostExecute( ArrayList<PhoneContact> duplicateContacts )	{

            if ( activityRef.get() instanceof CheckDuplicateContactsActivity )
            {
                ((CheckDuplicateContactsActivity) activityRef.get()).duplicateContacts = duplicateContacts;
                ((CheckDuplicateContactsActivity) activityRef.get()).adapter = new ContactsAdapter(activityRef.get(), duplicateContacts);
                ((CheckDuplicateContactsActivity) activityRef.get()).listView.setAdapter( ((CheckDuplicateContactsActivity) activityRef.get()).adapter );
                ((CheckDuplicateContactsActivity) activityRef.get()).setProgressVisible( false );
                ((CheckDuplicateContactsActivity) activityRef.get()).setListVisible( duplicateContacts.size() > 0 );

                // An empty result has already hidden the list and sort buttons above, and shows
                // the no-duplicates text instead.
                if(duplicateContacts.size() > 0)
                    ((CheckDuplicateContactsActivity) activityRef.get()).noDuplicateText.setVisibility(View.GONE);
                else
                    ((CheckDuplicateContactsActivity) activityRef.get()).noDuplicateText.setVisibility(View.VISIBLE);

            }

            super.onPostExecute( duplicateContacts );

        }

    }

    /**
     * The dialog is dismissed before the system permission prompt appears, and only the
     * permissions not yet granted are requested.
     */
    public static void dismissAndRequestPermissions(CheckDuplicateContactsActivity activity, AlertDialog dialog) {
        dialog.dismiss();
        activity.requestContactPermissions();
    }

    /**
     * Sorts the passed list in place and builds a new adapter for it, so passing duplicateContacts
     * also changes the stored order.
     */
    static void applySortByPhoneNumber(CheckDuplicateContactsActivity activity, ArrayList<PhoneContact> contacts) {
        Collections.sort(contacts, PhoneContact.NUMBER_COMPARATOR);
        activity.adapter = new ContactsAdapter(activity, contacts);
        activity.listView.setAdapter(activity.adapter);
        activity.setListVisible(contacts.size() > 0);
    }

    /**
     * Works like the number sort but orders by name; the list and sort buttons stay hidden when
     * the list is empty.
     */
    static void applySortByName(CheckDuplicateContactsActivity activity, ArrayList<PhoneContact> contacts) {
        Collections.sort(contacts, PhoneContact.NAME_COMPARATOR);
        activity.adapter = new ContactsAdapter(activity, contacts);
        activity.listView.setAdapter(activity.adapter);
        activity.setListVisible(contacts.size() > 0);
    }

    /**
     * Callable from any thread because the bar update is posted to the UI thread. The maximum is
     * set on every call because the two passes share the same bar.
     */
    public final void updateProgress(final int progressValue, final int maxValue )
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(progressBar != null)
                {
                    progressBar.setMax(maxValue);
                    progressBar.setProgress(progressValue);
                }
            }
        });
    }

    /**
     * The sort buttons are shown and hidden together with the list, since there is nothing to sort
     * without results.
     */
    private void setListVisible( boolean visible ) {

        if ( visible )	{
            listView.setVisibility( LinearLayout.VISIBLE );
            sortButtonContainer.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility( LinearLayout.GONE );
            sortButtonContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Only the surrounding progress layout changes visibility, and only when the progress bar was
     * found in the layout.
     */
    private void setProgressVisible( boolean visible )
    {
        if (progressBar != null) {
            if ( visible ) {
                progressLayout.setVisibility( LinearLayout.VISIBLE );
            } else	{
                progressLayout.setVisibility( LinearLayout.GONE );
            }
        }
    }

    /**
     * Builds the request from the permissions not yet granted and uses code 101, which
     * onRequestPermissionsResult checks before acting.
     */
    private void requestContactPermissions(){
        final ArrayList<String> neededPermissionsAL = new ArrayList<>();
        for( String permission : contactPermissions ) {
            final int hasPermission = checkSelfPermission(permission);
            if (hasPermission != PackageManager.PERMISSION_GRANTED)
                neededPermissionsAL.add(permission);
        }

        requestPermissions(neededPermissionsAL.toArray(new String[neededPermissionsAL.size()]), 101);
    }

    /**
     * Clears the previous result and hides every part of the screen before starting, then keeps
     * the new task so that cancellation and refresh can find it.
     */
    public final void loadDuplicateContacts() {

        duplicateContacts = new ArrayList<>();
        noDuplicateText.setVisibility(View.GONE);
        setProgressVisible( false );
        setListVisible( false );
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queueing behind them on the serial default executor.
        task =
                new DuplicateContactsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Cancelling with interruption makes the scan loop stop at its next check, and keeps
     * onPostExecute from running if the scan has not finished yet.
     */
    @Override
    public final void onBackPressed() {

        if (task != null) {
            task.cancel(true);
        }
        super.onBackPressed();

    }

    /**
     * Only request code 1112 triggers a redraw of the current adapter's rows.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 1112) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Setting the existing adapter again makes the list rebuild its rows for the new configuration
     * without rescanning.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both layouts need to provide the ids looked up below; progressBar, listView,
        // sortButtonContainer and progressLayout are used later without a null check.
        if(ThemeUtils.isModernTheme()) {
            setContentView(R.layout.check_duplicate_contacts_layout_modern);
        }
        else
            setContentView(R.layout.check_duplicate_contacts_layout_original);

        final Toolbar duplicateToolbar = findViewById(R.id.duplicateToolbar);

        setSupportActionBar(duplicateToolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        contentLayout = findViewById(R.id.duplicate_contacts_layout);
        noDuplicateText = findViewById(R.id.textViewNoDuplicate);
        final Button sortByNumberBtn = findViewById(R.id.btn_sort_by_phone_number);
        final Button sortByNameBtn = findViewById(R.id.btn_sort_by_name);
        progressBar = findViewById( R.id.retrieveDuplicateContactsProgressBar );
        // Determinate mode lets updateProgress show the scanned count against the total.
        progressBar.setIndeterminate(false);
        listView = findViewById( R.id.duplicateContactsListView );
        progressDescription = findViewById(R.id.retrieveDuplicateContactCurrentTaskDescription);
        sortButtonContainer = findViewById(R.id.layout_sort_btn_container);
        progressLayout = findViewById(R.id.progress_bar_ll);

        if(contentLayout != null) {
            contentLayout.setBackgroundResource(ThemeUtils.resolveAttribute(getApplicationContext(), R.attr.primary_color_background));
        }

        if(sortByNumberBtn != null)
            sortByNumberBtn.setOnClickListener(new CheckDuplicateContactsClickListener(this));

        if(sortByNameBtn != null)
            sortByNameBtn.setOnClickListener(new DuplicateContactsSecondClickListener(this));

        // Both start hidden and only appear once a scan is running or has finished.
        setProgressVisible( false );
        setListVisible( false );



        // Skips starting a second scan while one is still running.
        if ( task == null || task.getStatus() != AsyncTask.Status.RUNNING )
        {
            boolean hasAllPermissions = true;

            // Below Android M, contact permissions are granted at install time, so the scan starts
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                for (final String permission : contactPermissions) {
                    final int hasPermission = checkSelfPermission(permission);
                    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                        hasAllPermissions = false;
                        break;
                    }
                }

                if (!hasAllPermissions) {

                    requestContactPermissions();
                    return;

                }
            }

            // Reached only when both permissions are already held, or on versions before M.
            loadDuplicateContacts();

        }
    }

    /**
     * The refresh icon is chosen to match the theme that picked the layout.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.duplicate_contacts_menu, menu);

        if(ThemeUtils.isModernTheme())
            menu.findItem(R.id.duplicate_contact_refresh_list).setIcon(ContextCompat.getDrawable(this,R.drawable.ic_action_refresh_tab));
        else
            menu.findItem(R.id.duplicate_contact_refresh_list).setIcon(ContextCompat.getDrawable(this,R.drawable.ic_action_refresh));

        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.duplicate_contact_refresh_list:

                // Refresh is ignored while a scan runs, and also when none has been started yet,
                // such as while permissions are still pending.
                if(task != null)
                {
                    if(task.getStatus() == AsyncTask.Status.FINISHED)
                        loadDuplicateContacts();
                }

                break;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

        /* Permissions management */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results for other request codes, and an empty result array from an interrupted request,
        // are ignored.
        if (requestCode == 101 && grantResults.length > 0) {

            final ArrayList<Integer> toBeRequestedIndexes = new ArrayList<>();

            for (int i = 0; i < permissions.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                    // A denied permission for which no rationale should be shown gets a dialog
                    // that points to the app settings; the method returns after the first such
                    // permission.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogLayout = inflater.inflate(R.layout.generic_alert_layout_2_buttons, null);
                        builder.setView(dialogLayout);
                        builder.setCancelable(false);

                        final AlertDialog alertDialog = builder.create();
                        final TextView alertTitle = dialogLayout.findViewById(R.id.alert_title);
                        alertTitle.setText(R.string.QTN_WARNING_DIALOG_TITLE);
                        final TextView alertText = dialogLayout.findViewById(R.id.alert_text);
                        alertText.setText(R.string.CONTACTS_DUPLICATE_PERMISSIONS_MESSAGE_AFTER_DONT_ASK_AGAIN);

                        final View btnConfirm = dialogLayout.findViewById(R.id.alert_confirm_btn);
                        final View btnAbort = dialogLayout.findViewById(R.id.alert_abort_btn);

                        btnConfirm.setOnClickListener(new OpenAppSettingsListener(this, alertDialog));
                        btnAbort.setOnClickListener(new DismissAndFinishListener(this, alertDialog));

                        // Clears the window background so that only the inflated dialog layout is
                        // drawn.
                        alertDialog.getWindow().setBackgroundDrawable( new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        alertDialog.show();
                        return;

                    }

                    // Denials that can still be asked about again are collected for the check
                    // below.
                    toBeRequestedIndexes.add(i);
                }
            }

            int toBeRequestedCount = toBeRequestedIndexes.size();

            if (toBeRequestedCount != 0) {

                boolean userAcceptedPermissions = true;

                // Every index collected above holds a denied result, so this loop ends after the
                // first one with the flag false, and the mandatory-permission dialog is shown.
                for (int i = 0; i < toBeRequestedCount && userAcceptedPermissions; ++i)
                    userAcceptedPermissions = userAcceptedPermissions && grantResults[toBeRequestedIndexes.get(i)] == PackageManager.PERMISSION_GRANTED;

                if (!userAcceptedPermissions) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.generic_alert_layout_2_buttons, null);
                    builder.setView(dialogLayout);
                    builder.setCancelable(false);

                    final AlertDialog alertDialog = builder.create();
                    final TextView alertTitle = dialogLayout.findViewById( R.id.alert_title );
                    alertTitle.setText( R.string.QTN_WARNING_DIALOG_TITLE );
                    final TextView alertText = dialogLayout.findViewById( R.id.alert_text );
                    alertText.setText( R.string.CONTACTS_DUPLICATE_PERMISSIONS_MANDATORY_MESSAGE );
                    final View btnConfirm = dialogLayout.findViewById(R.id.alert_confirm_btn);
                    final View btnAbort = dialogLayout.findViewById(R.id.alert_abort_btn);

                    btnConfirm.setOnClickListener(new DialogClickListener(this, alertDialog, 1));
                    btnAbort.setOnClickListener(new DismissAndFinishListener(this, alertDialog));

                    alertDialog.show();

                    return;

                }
            } else {
                // No requested permission was denied, so the scan can start now.
                loadDuplicateContacts();
            }
        }

    }
}
