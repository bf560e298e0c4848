/*
 * Lets the user pick contacts to create a group chat, add members to a group, forward a message,
 * or share text or files; the mode comes from the view model, which is given the launching intent.
 * onCreate picks a layout for the mode, registers LiveData observers and builds a RecyclerView
 * selection tracker. The tracker's predicate can refuse a tap on a contact with several numbers
 * and open a number picker instead. The contacts list is one instance shared by the row adapter
 * and the selection key adapter, so updates refill it in place. Static helpers that take the
 * activity as an argument handle confirmation, group results, request errors and dialog outcomes,
 * and confirmSuppressed links submission to the confirm button's visibility.
 */
package com.garvirio.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.contacts.PhoneNumberInfo;
import com.garvirio.beta.R;

import app.chat.menu.ItemClickListener;
import app.groupchat.PhoneNumberAdapter;
import lookup.PhoneNumberLookup;
import app.model.Conversation;
import app.model.Thread;
import app.callback2.GroupChatManager;
import app.events.ServerEvent;
import app.config.ServerUrls;
import app.dialog.NotificationHelper;
import app.context.AppPreferences;
import app.core.ActionType;
import app.core.FileOpener;
import app.core.NetworkChangeEvent;
import app.core.PinDialogs;
import app.core.ThemeUtils;
import p8.ContactDetailsLookup;
import app.contactpicker2.ContactPickerAdapter;
import app.crash.SipSettingsHelper;
import records.Record;
import app.storage.GroupRepository;
import pin.PinManager;
import v1.NetworkObserver;
import v1.PendingObserver;
import app.listeners.AttachmentWarningClickListener;
import app.listeners.ClearSelectionListener;
import app.listeners.ConfirmClickListener;
import app.listeners.ContactChoiceListener;
import app.listeners.ContactSelectorConfirmListener;
import app.listeners.ContactSelectorListener;
import app.listeners.DialogActionClickListener;
import app.listeners.DialogDismissListener;
import app.listeners.GroupErrorObserver;
import app.listeners.MultiResultHandler;
import app.listeners.SelectionResetObserver;
import app.listeners.SslRetryDialogListener;
import app.listeners.UnsupportedContactsClickListener;
import app.contactstatus.ContactEntry;
import contacts.ContactsListener;
import app.contactstatus.ContactUpdate;
import app.upload.FileTypes;
import app.messages.MediaListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements ContactsListener so onCreate can register it with the contacts repository while
 * contacts are still unloaded, and ItemClickListener for the remove icons in the selected-numbers
 * strip.
 */
public class ContactSelectorActivity_ extends BaseFragmentActivity implements ContactsListener, ItemClickListener {
    public static final int EMPTY_COUNT = 0;

    /**
     * Row adapter for the main list, built in onCreate over the shared contacts list and given the
     * selection tracker; the network-change handler null-checks it before rebinding.
     */
    @Nullable
    ContactPickerAdapter contactsAdapter;

    RecyclerView recyclerView;

    /**
     * One list instance shared by contactsAdapter and selectionAdapter, so it has to be refilled
     * in place with clear and addAll, not reassigned, or both adapters would keep the old list;
     * its size also gates reloads in onResume and the predicate's bounds check.
     */
    ArrayList<Record> contacts;
    /**
     * View model from ViewModelProvider; the activity reads the action type, shared text or files,
     * group limits and selected numbers from it, and sends it filter, load, select, remove and
     * submit calls.
     */
    app.share.ui.ContactListAdapter contactSelectorViewModel;
    /**
     * Last number-picker dialog, kept so showMultiChoiceDialog opens no second picker while this
     * one is still showing.
     */
    @Nullable
    private AlertDialog multiChoiceDialog;
    /**
     * Created only by the refresh menu item and dismissed by refreshContacts, onContactsLoaded, or
     * at once when loadContacts returns false; it stays null until the first refresh, hence each
     * dismiss is null-checked.
     */
    private ProgressDialog progressDialog;
    /**
     * String-keyed selection state of the main list, built at the end of onCreate on both setup
     * paths; the picker and remove paths select or deselect keys on it directly.
     */
    @Nullable
    private SelectionTracker<String> selectionTracker;
    /**
     * Key provider for the tracker over the shared contacts list; refreshKeys runs after each
     * refill so keys and positions match the new contents.
     */
    p8.SelectionAdapter selectionAdapter;

    /**
     * Set true once submitSelection succeeds and the confirm button is hidden, and back to false
     * when a group result reports duplicates or failure so the button can come back;
     * updateSelectionViews reads it.
     */
    private boolean confirmSuppressed;
    ImageView confirmButton;

    /**
     * Adapter for the horizontal strip of chosen numbers, created only on the group-create and
     * add-contact path of onCreate; updateSelectionViews touches it only for those two action
     * types.
     */
    private PhoneNumberAdapter selectedContactsAdapter;

    /**
     * Text passed to submitSelection; confirmSelection sets it from the share text box in
     * text-share mode and to an empty string otherwise.
     */
    private String sharedText;
    /**
     * Files to share, held as the same list instance the attachment strip adapter shows, so
     * removals in confirmSelection are followed by notifyDataSetChanged on that adapter.
     */
    private ArrayList<Uri> attachmentUris;
    @Nullable
    private ServerUrls appSettings;

    /**
     * Parses the JSON text of a conversation's attachment and participant fields in
     * openGroupChatOrWarn.
     */
    private ObjectMapper objectMapper;

    @Nullable
    private EditText searchEditText;

    /**
     * Refills the list from the view model and moves the view switcher between the list and the
     * empty view; a null or empty update keeps the old rows in the list but still shows the empty
     * view.
     */
    private final Observer<ArrayList<Record>> contactsObserver = new Observer() {

        @Override
        public final void onChanged(@Nullable Object obj) {
            ArrayList<Record> contactList = (ArrayList) obj;
            if (contactList != null && contactList.size() > 0) {
                // Clearing the recycled view pool discards cached row views, so they are not
                // rebound to the new contents.
                ContactSelectorActivity_.this.recyclerView.getRecycledViewPool().clear();
                ContactSelectorActivity_.this.contacts.clear();
                ContactSelectorActivity_.this.contacts.addAll(contactList);
                // Keys are refreshed before the row adapter is notified, so the tracker resolves
                // keys against the new contents.
                ContactSelectorActivity_.this.selectionAdapter.refreshKeys();
                ContactSelectorActivity_.this.contactsAdapter.notifyDataSetChanged();
            }
            AppCompatActivity activity = ContactSelectorActivity_.this;
            boolean contactsAvailable = contactList != null && contactList.size() > 0;
            int i = ContactSelectorActivity_.EMPTY_COUNT;
            ViewAnimator contactPickerViewSwitcher = activity.findViewById(R.id.contact_picker_view_switcher);
            if (contactsAvailable) {
                // showNext runs only when the wanted child is not already current; with the
                // switcher moving between these two children one step reaches the other, and an
                // unconditional call would flip back.
                if (contactPickerViewSwitcher.getCurrentView().getId() != R.id.contact_picker_recycle_view) {
                    contactPickerViewSwitcher.showNext();
                }
            } else if (contactPickerViewSwitcher.getCurrentView().getId() != R.id.contact_picker_empty_view) {
                contactPickerViewSwitcher.showNext();
            }
        }
    };

    private final ContactSelectorListener selectionObserver = new ContactSelectorListener(this);

    private final PendingObserver pendingObserver = new PendingObserver(this, 2);

    private final MultiResultHandler removeObserver = new MultiResultHandler(this, 1);

    private final NetworkObserver networkObserver = new NetworkObserver(this, 2);
    private final ActivityObserver featureObserver = new ActivityObserver(this, 1);

    /**
     * Any change in the group conversation list reapplies the current search text as a filter; the
     * new value is not read. It is registered only in forward and share modes.
     */
    private final Observer<ArrayList<Conversation>> groupObserver = new Observer() {

        @Override
        public final void onChanged(@Nullable Object obj) {
            ArrayList<Conversation> arrayList = (ArrayList) obj;
            contactSelectorViewModel.filterContacts(ContactSelectorActivity_.this.searchEditText != null ? ContactSelectorActivity_.this.searchEditText.getText().toString() : null);
        }

    };

    /**
     * Same refilter as groupObserver, fired by contact repository updates; the update is cast but
     * not used.
     */
    private final Observer<app.contacts.ContactsRepository.ContactsUpdate> createObserver = new Observer() {
        @Override
        public final void onChanged(@Nullable Object obj) {
            app.contacts.ContactsRepository.ContactsUpdate update = (app.contacts.ContactsRepository.ContactsUpdate) obj;
            contactSelectorViewModel.filterContacts(ContactSelectorActivity_.this.searchEditText != null ? ContactSelectorActivity_.this.searchEditText.getText().toString() : null);
        }

    };

    private final SelectionResetObserver clearObserver = new SelectionResetObserver(this, 0);

    private final GroupErrorObserver errorObserver = new GroupErrorObserver(this, 0);

    /**
     * Does nothing for a null conversation; otherwise openGroupChatOrWarn decides whether to open
     * it, warn, or skip it.
     */
    public static void openConversation(ContactSelectorActivity_ activity, Conversation conversation) {
        if (conversation != null) {
            activity.openGroupChatOrWarn(conversation);
        }
    }

    // Status 0: group ready, 1: duplicate contacts, 2: operation failed.
    public static void handleGroupResult(ContactSelectorActivity_ activity, Thread result) {
        // The count is shifted down by one: a count of 1 gives status 0 and opens the chat from
        // the details, 2 gives the duplicate branch and 3 the failure branch; any other count does
        // nothing.
        int status = result.getCount() - 1;
        if (status != 0) {
            if (status != 1) {
                if (status == 2) {
                    activity.confirmSuppressed = false;
                    activity.showAlertDialog((String) activity.getText(R.string.GROUP_CHAT_ADD_CONTACT),
                            (String) activity.getText(R.string.CAN_NOT_COMPLETE_THIS_OPERATION));
                }
            } else {
                activity.confirmSuppressed = false;
                // Shows the confirm button again (visibility 0 is VISIBLE) so the user can change
                // the selection and confirm once more.
                ImageView confirmView = (ImageView) activity.findViewById(R.id.confirm_action_img_view);
                if (confirmView != null) {
                    confirmView.setVisibility(0);
                }
                // The message is filled with the result text minus its last character, so a text
                // of length n contributes its first n-1 characters.
                activity.showAlertDialog((String) activity.getText(R.string.ERROR_DUPLICATE_CONTACTS_TITLE),
                        String.format((String) activity.getText(R.string.CONTACTS_ALREADY_IN_GROUP_CHAT),
                                result.getText().substring(0, result.getText().length() - 1)));
            }
        } else {
            activity.openGroupChatOrWarn(result.getDetails());
        }
    }

    /**
     * Acts only on failures of the two named request actions; errors for other actions are ignored
     * here.
     */
    public static void handleRequestError(ContactSelectorActivity_ activity, ServerEvent error) {
        if (error.getAction().equals("msgGroups/set")) {
            int code = error.getCode();
            // Code -1 shows a toast about the missing connection, code 600 shows a non-cancelable
            // dialog about too many groups, and any other code for this action shows nothing.
            if (code != -1) {
                if (code == 600) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    View view = activity.getLayoutInflater().inflate(R.layout.generic_alert_layout, null);
                    builder.setView(view);
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    ((TextView) view.findViewById(R.id.alert_title))
                            .setText(activity.getText(R.string.CREATION_FAILED_TITLE));
                    ((TextView) view.findViewById(R.id.alert_text))
                            .setText(activity.getText(R.string.TOO_MANY_GROUPS_ERROR));
                    ((Button) view.findViewById(R.id.alert_confirm_btn))
                            .setOnClickListener(new DialogActionClickListener(1, activity, dialog));
                    // Both calls make the dialog window background transparent, leaving only the
                    // inflated layout's own background visible.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.show();
                }
            } else {
                Toast.makeText(activity, R.string.ERROR_INTERNET_MISSING, 1).show();
            }
        } else if (error.getAction().equals("allowedUsers/get")) {
            activity.showAlertDialog((String) activity.getText(R.string.BB_TEXT_CONNECTION_WIZARD_TEST_ERROR),
                    (String) activity.getText(R.string.MESSAGE_INFO_ERROR_CONNECTION));
        }
    }

    /**
     * Runs the confirm action. In share mode every attachment is first checked against the size
     * limit; if any is removed a warning appears and submission is skipped, otherwise the text and
     * files are submitted and the confirm button hidden, or the max-size dialog opens when
     * submission is refused.
     */
    public static void confirmSelection(ContactSelectorActivity_ activity, MediaListAdapter adapter,
            RecyclerView attachmentsView) {
        ActionType share = ActionType.SHARE;
        // Only text-share mode reads the edit box; every other mode sends an empty string, not
        // null.
        activity.sharedText = activity.contactSelectorViewModel.isTextShare()
                ? ((EditText) activity.findViewById(R.id.share_text_edittext)).getText().toString() : "";
        StringBuilder removedFiles = new StringBuilder();
        if (activity.contactSelectorViewModel.getActionType() == share) {
            try {
                // An explicit iterator lets oversized entries be removed from attachmentUris
                // during the walk without a ConcurrentModificationException.
                Iterator<Uri> uriIterator = activity.attachmentUris.iterator();
                while (uriIterator.hasNext()) {
                    Uri uri = uriIterator.next();
                    AssetFileDescriptor descriptor = PrivateDroidApplication.getContext().getContentResolver()
                            .openAssetFileDescriptor(uri, "r");
                    long length;
                    // Each file's length is read through an asset descriptor that is closed right
                    // away; when the resolver returns no descriptor the length counts as 0, so
                    // that file passes the check.
                    if (descriptor != null) {
                        length = descriptor.getLength();
                        descriptor.close();
                    } else {
                        length = 0L;
                    }
                    activity.appSettings.getSipSettings().getClass();
                    // Attachments over the configured size limit are dropped and reported
                    if (length > AppPreferences.getInstance().getInt(20, "ApplicationSettings.attachmentSizeMegas") * 1000000L) {
                        // Reached when the length is above the preference value times 1,000,000
                        // bytes: with a value of 20 the limit is 20,000,000, so a 25,000,000-byte
                        // file is dropped and a 15,000,000-byte file kept.
                        uriIterator.remove();
                        removedFiles.append(FileTypes.getDisplayName(uri));
                        removedFiles.append(", ");
                    }
                }
            } catch (IOException e) {
                // An IOException ends the whole loop, so attachments after the failing one are
                // neither measured nor removed, while those already removed are still reported
                // below.
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(removedFiles.toString())) {
                // Drops the trailing separator, so "a.jpg, b.mp4, " becomes "a.jpg, b.mp4" before
                // it goes into the warning text.
                removedFiles.delete(removedFiles.length() - 2, removedFiles.length());
                adapter.notifyDataSetChanged();
                // If every attachment was dropped the strip is hidden (8 is GONE);
                // dismissAttachmentWarning then finishes the activity, since nothing is left to
                // share.
                if (activity.attachmentUris.size() == 0) {
                    attachmentsView.setVisibility(8);
                }
                String fileNames = removedFiles.toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                View view = activity.getLayoutInflater().inflate(R.layout.generic_alert_layout, null);
                builder.setView(view);
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                ((TextView) view.findViewById(R.id.alert_title))
                        .setText(activity.getText(R.string.QTN_WARNING_TITLE));
                ((TextView) view.findViewById(R.id.alert_text))
                        .setText(String.format((String) activity.getText(R.string.SHARE_REMOVING_BIG_FILE), fileNames));
                ((Button) view.findViewById(R.id.alert_confirm_btn))
                        .setOnClickListener(new AttachmentWarningClickListener(activity, dialog, 0));
                dialog.show();
                // After showing, the dialog width becomes 80% of the visible display frame, e.g.
                // 864 pixels on a 1080-pixel frame, keeping its height; this is skipped when
                // either window is null.
                Rect displayRectangle = new Rect();
                if (activity.getWindow() != null) {
                    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                    if (dialog.getWindow() != null) {
                        dialog.getWindow()
                                .setLayout((int) (displayRectangle.width() * 0.8F), dialog.getWindow().getAttributes().height);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    }
                }
            }
        }
        // Submission happens in non-share modes, or in share mode only when nothing was removed;
        // after a removal the user confirms again with the shorter list.
        if (activity.contactSelectorViewModel.getActionType() != share || TextUtils.isEmpty(removedFiles.toString())) {
            // A false result opens the max-size dialog with false; a true result hides the confirm
            // button and sets confirmSuppressed, which the first visibility check in
            // updateSelectionViews reads.
            if (!activity.contactSelectorViewModel.submitSelection(activity.sharedText, activity.attachmentUris)) {
                activity.showMaxSizeDialog(false);
            } else {
                activity.confirmSuppressed = true;
                activity.confirmButton.setVisibility(8);
            }
        }
    }

    /**
     * Closes the size warning and finishes the activity when no attachments remain.
     */
    public static void dismissAttachmentWarning(ContactSelectorActivity_ activity, AlertDialog dialog) {
        dialog.dismiss();
        if (activity.attachmentUris.size() == 0) {
            activity.finish();
        }
    }

    /**
     * Selects the activated row's key; rows without a key are ignored, and the tracker still runs
     * the predicate for this key, which may refuse it.
     */
    public static void selectActivatedItem(ContactSelectorActivity_ activity, ItemDetailsLookup.ItemDetails details) {
        if (details.getSelectionKey() != null) {
            activity.selectionTracker.select((String) details.getSelectionKey());
        }
    }

    /**
     * Reapplies the current search filter, or null before the menu exists, then dismisses any
     * refresh progress dialog.
     */
    public static void refreshContacts(ContactSelectorActivity_ activity) {
        app.share.ui.ContactListAdapter viewModel = activity.contactSelectorViewModel;
        EditText text = activity.searchEditText;
        viewModel.filterContacts(text != null ? text.getText().toString() : null);
        Dialog dialog = activity.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Applies the number picker: each checked index selects the number at the same index for the
     * key, counting only calls that return true. The row key is selected only when the count is
     * above zero, e.g. checking 2 of 3 numbers with both calls succeeding gives 2 and selects the
     * key.
     */
    public static void applyMultiChoiceSelection(ContactSelectorActivity_ activity, boolean[] selected, String key,
            ArrayList numbers, DialogInterface dialogInterface) {
        int addedCount = 0;
        for (int i = 0; i < selected.length; i++) {
            // The selected array and the numbers list come from the same picker, so index i in one
            // matches index i in the other.
            if (selected[i] && activity.contactSelectorViewModel.selectNumber(key, (PhoneNumberInfo) numbers.get(i), true)) {
                addedCount++;
            }
        }
        activity.updateSelectionViews();
        // Views are refreshed before the key is selected, so the count and strip already include
        // the added numbers.
        if (addedCount > 0) {
            activity.selectionTracker.select(key);
        }
        dialogInterface.dismiss();
    }

    /**
     * Builds the screen for the action type. Observers use this activity as lifecycle owner, so
     * LiveData stops delivering once it is destroyed. Every type other than group creation and
     * add-contact builds the tracker and returns early; those two fall through to the group header
     * and selected-numbers strip and then build the same tracker.
     */
    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        final ActionType addGroup;
        super.onCreate(savedInstanceState);
        // Two layouts by theme; both need every view id looked up below.
        if (ThemeUtils.isModernTheme()) {
            setContentView(R.layout.contact_selector_modern);
        } else {
            setContentView(R.layout.contact_selector_original);
        }
        // ViewModelProvider keeps the same view model for this activity across configuration
        // changes; init gets the intent before any getter below is called.
        contactSelectorViewModel = new ViewModelProvider(this).get(app.share.ui.ContactListAdapter.class);
        contactSelectorViewModel.init(getIntent());
        contactSelectorViewModel.getContacts().observe(this, contactsObserver);
        contactSelectorViewModel.getSelectionEvents().observe(this, selectionObserver);
        contactSelectorViewModel.getClass();
        GroupChatManager.getInstance().getGroupEvents().observe(this, clearObserver);
        contactSelectorViewModel.getPendingEvents().observe(this, pendingObserver);
        contactSelectorViewModel.getResultEvents().observe(this, removeObserver);
        contactSelectorViewModel.getNetworkEvents().observe(this, networkObserver);
        contactSelectorViewModel.getClass();
        GroupChatManager.getInstance().getClass();
        GroupRepository.getInstance().getCreatedGroups().observe(this, featureObserver);
        contactSelectorViewModel.getClass();
        GroupChatManager.getInstance().getRequestEvents().observe(this, errorObserver);
        contactSelectorViewModel.getClass();
        app.contacts.ContactsRepository.getInstance().getUpdates().observe(this, createObserver);
        final ActionType share = ActionType.SHARE;
        // Group conversations are observed only when forwarding or sharing.
        if (contactSelectorViewModel.getActionType() == ActionType.FORWARD_MESSAGE || contactSelectorViewModel.getActionType() == share) {
            contactSelectorViewModel.getClass();
            GroupChatManager.getInstance().getConversations().observe(this, groupObserver);
        }
        addGroup = ActionType.ADD_GROUP_CONTACT;
        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(getResources().getColor(ThemeUtils.resolveAttribute(this, R.attr.color_header_text)));
        setSupportActionBar(mToolbar);
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            // Add-contact mode keeps the default toolbar title and icon; the other listed modes
            // set a title and enable the up arrow, which onOptionsItemSelected turns into
            // onBackPressed.
            switch (contactSelectorViewModel.getActionType()) {
                case ADD_GROUP_CONTACT:
                    break;
                case CREATE_NEW_GROUP:
                    mActionBar.setTitle(R.string.GROUP_CHAT_CREATE_GROUP);
                    mActionBar.setIcon(null);
                    mActionBar.setHomeButtonEnabled(true);
                    mActionBar.setDisplayHomeAsUpEnabled(true);
                    break;
                case FORWARD_MESSAGE:
                    mActionBar.setTitle(R.string.FORWARD_MESSAGE);
                    mActionBar.setIcon(null);
                    mActionBar.setHomeButtonEnabled(true);
                    mActionBar.setDisplayHomeAsUpEnabled(true);
                    break;
                case SHARE:
                    mActionBar.setTitle(R.string.CONTACT_SELECTOR_SHARE);
                    mActionBar.setIcon(null);
                    mActionBar.setHomeButtonEnabled(true);
                    mActionBar.setDisplayHomeAsUpEnabled(true);
                    break;
                default:
                    break;
            }
        }
        appSettings = AppPreferences.getInstance().getSettingsManager();
        recyclerView = this.findViewById(R.id.contact_picker_recycle_view);
        // Orientation 1 is vertical for the contact list; the attachment strip below uses 0,
        // horizontal.
        LinearLayoutManager contactsLayoutManager = new LinearLayoutManager(this, 1, false); //vertical
        recyclerView.setLayoutManager(contactsLayoutManager);

        contacts = new ArrayList<>();
        contactsAdapter = new ContactPickerAdapter(contacts);
        recyclerView.setAdapter(contactsAdapter);
        //divider
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), 1);
        recyclerView.addItemDecoration(dividerItemDecoration);
        objectMapper = new ObjectMapper();
        attachmentUris = new ArrayList<>();
        // The attachment adapter and the activity share attachmentUris, which is filled later only
        // in file-share mode.
        final MediaListAdapter shareMediaAdapter = new MediaListAdapter(attachmentUris, this);
        final RecyclerView shareAttachmentsRecycleView = findViewById(R.id.share_attach_rv);
        shareAttachmentsRecycleView.setLayoutManager(new LinearLayoutManager(this, 0, false));
        shareAttachmentsRecycleView.setAdapter(shareMediaAdapter);
        confirmButton = findViewById(R.id.confirm_action_img_view);
        // The confirm button starts hidden (8 is GONE) until updateSelectionViews sees a
        // selection; its listener gets the attachment adapter and strip so confirmSelection can
        // refresh them after removals.
        confirmButton.setVisibility(8);
        confirmButton.setOnClickListener(new ConfirmClickListener(this, shareMediaAdapter, shareAttachmentsRecycleView, 0));
        findViewById(R.id.contact_selector_footer_include).setVisibility(0);
        if (contactSelectorViewModel.getActionType() == ActionType.FORWARD_MESSAGE) {
            findViewById(R.id.create_group_include).setVisibility(8);
            findViewById(R.id.share_from_os_include).setVisibility(8);
        }
        // Taken by every type other than group creation and add-contact, and ends with the return
        // after the tracker is built.
        if (!(contactSelectorViewModel.getActionType() == ActionType.CREATE_NEW_GROUP)) {
            if (!(contactSelectorViewModel.getActionType() == addGroup)) {
                if (contactSelectorViewModel.getActionType() == share) {
                    findViewById(R.id.create_group_include).setVisibility(8);
                    findViewById(R.id.share_from_os_include).setVisibility(0);

                    // Text shares show the text box seeded from the view model; file shares show
                    // the attachment strip instead.
                    if (contactSelectorViewModel.isTextShare()) {
                        findViewById(R.id.share_text_edittext).setVisibility(0);
                        findViewById(R.id.share_attach_rv).setVisibility(8);
                        ((EditText) findViewById(R.id.share_text_edittext)).setText(contactSelectorViewModel.getSharedText());
                    } else {
                        findViewById(R.id.share_text_edittext).setVisibility(8);
                        findViewById(R.id.share_attach_rv).setVisibility(0);
                        // Shared URIs are copied into attachmentUris, the list the strip adapter
                        // already holds, so no new adapter is needed.
                        ArrayList<Uri> uris = contactSelectorViewModel.getSharedUris();
                        if (uris.size() > 0) {
                            attachmentUris.addAll(uris);
                        }

                        if (contactSelectorViewModel.getActionType() == share) {
                            appSettings.getSipSettings().getClass();
                            // When attachments are unsupported a non-cancelable warning opens;
                            // otherwise, if no PIN is set, the PIN dialog is shown. Both checks
                            // run only for file shares.
                            if (!SipSettingsHelper.isAttachmentsSupported()) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                LayoutInflater inflater = getLayoutInflater();
                                @SuppressLint("InflateParams")
                                View view = inflater.inflate(R.layout.generic_alert_layout, null);
                                builder.setView(view);
                                builder.setCancelable(false);
                                Dialog alertDialog = builder.create();

                                TextView title = view.findViewById(R.id.alert_title);
                                title.setText(getString(R.string.QTN_WARNING_TITLE));

                                TextView text = view.findViewById(R.id.alert_text);
                                text.setText(getString(R.string.ATTACHMENTS_NOT_SUPPORTED));

                                Button okButton = view.findViewById(R.id.alert_confirm_btn);
                                okButton.setOnClickListener(new MultiActionClickListener(1, this, alertDialog));

                                alertDialog.show();
                                final Rect displayRectangle = new Rect();
                                Window window = getWindow();
                                if (window != null) {
                                    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                                    if (alertDialog.getWindow() != null) {
                                        alertDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.8f), (int) alertDialog.getWindow().getAttributes().height);
                                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                                    }
                                }
                            } else if (!PinManager.getInstance().isPinSet()) {
                                PinDialogs.showCantDownloadDialog(this);
                            }
                        }
                    }
                }
                if (contactSelectorViewModel.getActionType() == addGroup && contactSelectorViewModel.getRemainingSlots() == 0) {
                    showMaxSizeDialog(true);
                }
                // Registers for repository callbacks only while contacts are still unloaded;
                // onDestroy removes the listener either way.
                if (!contactSelectorViewModel.isContactsLoaded()) {
                    app.contacts.ContactsRepository.getInstance().addListener(this);
                }
                // Tracker setup: string keys from the shared list, ContactDetailsLookup as the
                // item details lookup, SelectionCallback deciding each change, and a
                // ContactSelectorListener for activated items; the row adapter gets the tracker to
                // show selection state.
                selectionAdapter = new p8.SelectionAdapter(contacts);
                ContactDetailsLookup itemDetailsLookupproxy = new ContactDetailsLookup(recyclerView);
                SelectionTracker.SelectionPredicate maxReachedListener = new SelectionCallback();
                StorageStrategy stringStorageStrategy = StorageStrategy.createStringStorage();
                // createStringStorage matches the String key type used by selectionAdapter and the
                // tracker.
                SelectionTracker.Builder selectionTrackerBuilder = new SelectionTracker.Builder("my-selection-id", recyclerView, selectionAdapter, itemDetailsLookupproxy, stringStorageStrategy);
                SelectionTracker.Builder selectionTrackerPredicateBuilder = selectionTrackerBuilder.withSelectionPredicate(maxReachedListener);
                selectionTrackerPredicateBuilder.withOnItemActivatedListener(new ContactSelectorListener(this));
                selectionTracker = selectionTrackerPredicateBuilder.build();
                contactsAdapter.setSelection(selectionTracker);
                ContactSelectionListener observer = new ContactSelectionListener(this);
                selectionTracker.addObserver(observer);
                return;
            }
        }
        // Group create and add-contact path: shows the group footer with its title and a bouncing
        // prompt, which updateSelectionViews stops in these modes.
        findViewById(R.id.contact_selector_footer_include).setVisibility(0);
        findViewById(R.id.create_group_include).setVisibility(0);
        findViewById(R.id.share_from_os_include).setVisibility(8);
        TextView groupName = findViewById(R.id.group_title_txv);
        groupName.setText(contactSelectorViewModel.getGroupTitle());
        Animation bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce_animation);
        final TextView selectContactsPrompt = findViewById(R.id.select_contacts_description_txv);
        selectContactsPrompt.startAnimation(bounceAnimation);
        // A max size of 0 leaves the limit views hidden; create mode shows the max minus one, so
        // 10 shows 9, and add-contact mode shows the remaining slot count.
        if (contactSelectorViewModel.getMaxGroupSize() != 0) {
            if (contactSelectorViewModel.getActionType() == ActionType.CREATE_NEW_GROUP) {
                findViewById(R.id.selected_contacts_separator_txv).setVisibility(0);
                findViewById(R.id.selected_contacts_max_count_txv).setVisibility(0);
                ((TextView) findViewById(R.id.selected_contacts_max_count_txv)).setText(String.valueOf(contactSelectorViewModel.getMaxGroupSize() - 1));
            } else if (contactSelectorViewModel.getActionType() == addGroup) {
                findViewById(R.id.selected_contacts_separator_txv).setVisibility(0);
                findViewById(R.id.selected_contacts_max_count_txv).setVisibility(0);
                ((TextView) findViewById(R.id.selected_contacts_max_count_txv)).setText(String.valueOf(contactSelectorViewModel.getRemainingSlots()));
            }
        }
        RecyclerView selectedContactsRecycleView = findViewById(R.id.selected_contacts_recycle_view);
        invalidateOptionsMenu();

        selectedContactsRecycleView.addItemDecoration(new DividerItemDecoration(this, 0));

        LinearLayoutManager selectedContactsLayoutManager = new LinearLayoutManager(this, 0, false); // horizontal
        selectedContactsRecycleView.setLayoutManager(selectedContactsLayoutManager);

        // The strip adapter is built on the view model's selected-number list, and onItemClicked
        // handles its clicks.
        selectedContactsAdapter = new PhoneNumberAdapter(contactSelectorViewModel.getSelectedNumbers());
        selectedContactsAdapter.setClickHandler(this);
        selectedContactsRecycleView.setAdapter(selectedContactsAdapter);

        // With no free slots in add-contact mode the max-size dialog opens at once with true.
        if (contactSelectorViewModel.getActionType() == addGroup && contactSelectorViewModel.getRemainingSlots() == 0) {
            showMaxSizeDialog(true);
        }
        if (!contactSelectorViewModel.isContactsLoaded()) {
            app.contacts.ContactsRepository.getInstance().addListener(this);
        }

        selectionAdapter = new p8.SelectionAdapter(contacts);
        ContactDetailsLookup itemDetailsLookupproxy = new ContactDetailsLookup(recyclerView);
        SelectionTracker.SelectionPredicate maxReachedListener = new SelectionCallback();
        StorageStrategy stringStorageStrategy = StorageStrategy.createStringStorage();
        SelectionTracker.Builder selectionTrackerBuilder = new SelectionTracker.Builder("my-selection-id", recyclerView, selectionAdapter, itemDetailsLookupproxy, stringStorageStrategy);
        SelectionTracker.Builder selectionTrackerPredicateBuilder = selectionTrackerBuilder.withSelectionPredicate(maxReachedListener);
        selectionTrackerPredicateBuilder.withOnItemActivatedListener(new ContactSelectorListener(this));
        selectionTracker = selectionTrackerPredicateBuilder.build();
        contactsAdapter.setSelection(selectionTracker);
        ContactSelectionListener observer = new ContactSelectionListener(this);
        selectionTracker.addObserver(observer);
    }

    /**
     * Unregisters from the repository on every destroy, because registration in onCreate depends
     * on load state.
     */
    @Override
    protected final void onDestroy() {

        app.contacts.ContactsRepository.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Each resume with an empty list asks the view model to load; the returned flag is unused, and
     * rows arrive through the contacts observer.
     */
    @Override
    protected final void onResume() {
        super.onResume();
        if (contacts.size() == 0) {
            boolean start = contactSelectorViewModel.loadContacts();
        }
    }

    /**
     * FileOpener.release gets this activity before the superclass stop runs.
     */
    @Override
    protected final void onStop() {
        FileOpener.release(this);
        super.onStop();
    }

    /**
     * The cancel toast is chosen by the enum ordinal, so reordering ActionType constants changes
     * which mode shows which message; ordinals other than 0 and 8 show none, and back navigation
     * then proceeds.
     */
    @Override
    public final void onBackPressed() {
        ActionType actionType = contactSelectorViewModel.getActionType();
        if (actionType != null) {
            switch (actionType.ordinal()) {
                case 0:
                    NotificationHelper.getInstance().showToastFromRes(R.string.QTN_VIRAL_DISTRIB_CANCEL);
                    break;
                case 8:
                    Toast.makeText(this, R.string.QTN_VOIP_ERROR_OPERATION_CANCELED, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        super.onBackPressed();
    }

    /**
     * Hides the add-contact item and wires the search view; its inner text field is kept in
     * searchEditText so every refilter can read the current query.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_picker_menu, menu);
        menu.findItem(R.id.contact_picker_add_contact).setVisible(false);
        MenuItem menuItem = menu.findItem(R.id.contact_picker_activity_search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setHintTextColor(getResources().getColor(R.color.text_color_background));
        searchEditText.setTextColor(getResources().getColor(R.color.text_color_background));
        searchView.setOnQueryTextListener(new ContactSearchQueryListener(this));
        searchView.setIconifiedByDefault(true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home acts as back. Refresh loads contacts when syncing is disabled, or when
     * ServerUrls.hasContactsAccess is true or READ_CONTACTS is granted; otherwise it requests that
     * permission with code 100 and does not load.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.contact_picker_activity_refresh) {
            appSettings.getSipSettings().getClass();
            boolean check = SipSettingsHelper.isContactsSyncDisabled();
            if (!check) {
                appSettings.getClass();
                if (!ServerUrls.hasContactsAccess()
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != 0) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 100);
                } else {
                    check = true;
                }
            }
            if (check) {
                // The progress dialog is shown before loading and stays until onContactsLoaded or
                // refreshContacts dismisses it; a false return from loadContacts dismisses it at
                // once.
                progressDialog = new ProgressDialog(this, R.style.PGSM_Progress_modern);
                progressDialog.setTitle(getString(R.string.DROID_PRESENCE_WAIT_DIALOG_TITLE));
                progressDialog.setMessage(getString(R.string.DROID_PRESENCE_WAIT_DIALOG_TEXT));
                progressDialog.setIndeterminate(true);
                progressDialog.show();
                app.share.ui.ContactListAdapter viewModel = contactSelectorViewModel;
                check = viewModel.loadContacts();
                if (!check) {
                    Dialog dialog = progressDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        }
        // Every item except home, refresh included, also reaches the superclass; home returns true
        // before this.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClicked(View clickedView, Object object) {

        if (clickedView.getId() == R.id.remove_contact_imgv) {
            String phoneNr = ((PhoneNumberInfo) object).number;
            String groupKey = contactSelectorViewModel.removeNumber(phoneNr);
            SelectionTracker<String> localTracker = selectionTracker;
            if (localTracker != null && groupKey != null) {
                localTracker.deselect(groupKey);
            }
        }
    }

    /**
     * Runs on the main thread for EventBus network events and rebinds the list rows once the
     * adapter exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshLayoutIfNetworkChanged(NetworkChangeEvent event) {
        if (contactsAdapter != null) {
            contactsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Empty repository callbacks; of the four listener methods only onContactsLoaded acts.
     */
    @Override
    public final void onContactsUpdated(ContactUpdate update) {
    }

    @Override
    public final void onContactsChanged() {
    }

    @Override
    public final void onContactChanged(ContactEntry entry) {
    }

    /**
     * Refilters with the current query only when the search field exists, then closes any refresh
     * progress dialog.
     */
    @Override
    public final void onContactsLoaded() {
        if (searchEditText != null) {
            contactSelectorViewModel.filterContacts(searchEditText.getText().toString());
        }
        Dialog localDialog = progressDialog;
        if (localDialog != null) {
            localDialog.dismiss();
        }
    }

    @Override
    public final boolean shouldResetIdleTimer() {
        return true;
    }

    /**
     * Selection predicate: allows multiple rows, but refuses selecting a contact with several
     * numbers when none of them is chosen yet, opening the number picker instead.
     */
    final class SelectionCallback extends SelectionTracker.SelectionPredicate {
        /**
         * Key last checked by canSetStateForKey, handed to the picker so its choices can be tied
         * to that row.
         */
        private String lastQuery;

        @Override
        public final boolean canSelectMultiple() {
            return true;
        }

        /**
         * The boolean is the requested state, true for select. Positions past the list end,
         * conversations, single-number contacts and deselects are allowed; any exception refuses
         * the change.
         */
        @Override
        public final boolean canSetStateAtPosition(int position, boolean isLastSelected) {
            try {
                if (contacts.size() > position) {
                    Record contactGroup = contacts.get(position);
                    if (!(contactGroup instanceof Conversation)) {
                        ArrayList<PhoneNumberInfo> multipleNumbers = PhoneNumberLookup.getInstance().getNumbers(contactGroup);
                        // Example: a contact with 3 numbers, none selected, being selected opens
                        // the picker and returns false, so the row stays unselected for now; if
                        // one of its numbers is already selected the change goes through.
                        if (multipleNumbers.size() > 1 && isLastSelected) {
                            boolean alreadyAdded = false;
                            for (PhoneNumberInfo number : multipleNumbers) {
                                if (contactSelectorViewModel.getSelectedNumbers().contains(number)) {
                                    alreadyAdded = true;
                                    break;
                                }
                            }
                            if (alreadyAdded) {
                                return true;
                            }
                            showMultiChoiceDialog(ContactSelectorActivity_.this, lastQuery, multipleNumbers);
                            return false;
                        }
                    }
                }
                return true;
            } catch (Exception ignored) {
                // Any exception in the lookup refuses the change instead of propagating into the
                // tracker's touch handling.
                return false;
            }
        }

        /**
         * Records the key as lastQuery and maps it to a position through selectionAdapter; an
         * unknown key (-1) is refused.
         */
        @Override
        public final boolean canSetStateForKey(Object newKey, boolean isLastSelected) {
            lastQuery = (String) newKey;
            int position = selectionAdapter.getPosition(lastQuery);
            if (position != -1) {
                return canSetStateAtPosition(position, isLastSelected);
            }
            return false;
        }
    }

    /**
     * Opens the group chat unless the first parsed list is non-empty, in which case a warning
     * lists its entries. A null conversation or a timestamp of -1 does nothing, and a JSON parse
     * failure is printed and ends the method.
     */
    private void openGroupChatOrWarn(@Nullable Conversation conversation) {
        if (conversation == null || conversation.getTimestamp() == -1) {
            return;
        }

        ArrayList jidsList;
        try {
            // Both fields are turned into text with toString and parsed as lists through the two
            // type references.
            jidsList = objectMapper.readValue(conversation.getAttachments().toString(),
                    new ContactSelectorTypeRefOne());
            ArrayList remainingJids = objectMapper.readValue(conversation.getParticipants().toString(),
                    new ContactSelectorTypeRefTwo());
            if (jidsList != null && jidsList.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = getLayoutInflater();
                @SuppressLint("InflateParams")
                View alertDialogView = inflater.inflate(R.layout.generic_alert_layout, null);
                builder.setView(alertDialogView);
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                TextView title = alertDialogView.findViewById(R.id.alert_title);
                title.setText(getText(R.string.NOT_SUPPORTED));
                TextView positiveButtonText = alertDialogView.findViewById(R.id.alert_text);
                StringBuilder invalidContacts = new StringBuilder(getText(R.string.CONTACTS_NO_GROUP_CHAT));
                String contactDisplayName;
                ArrayList<PhoneNumberInfo> savedContacts = contactSelectorViewModel.getSelectedNumbers();

                // Each entry adds a space and a name, with a comma between entries, so two entries
                // named A and B give the prefix followed by " A, B".
                for (int i = 0; i < jidsList.size(); i++) {
                    contactDisplayName = null;
                    if (savedContacts != null) {
                        Iterator<PhoneNumberInfo> contactIterator = savedContacts.iterator();

                        search:
                        while (true) {
                            PhoneNumberInfo contact;
                            do {
                                // Scans the selected numbers for one equal to the entry; running
                                // out breaks the labeled loop with no name, and a match takes that
                                // number's name.
                                if (!contactIterator.hasNext()) {
                                    break search;
                                }

                                contact = contactIterator.next();
                            } while (!contact.number.equals(jidsList.get(i)));

                            contactDisplayName = contact.name;
                            break;
                        }
                    }
                    // With no matching name, or an empty one, the raw entry is shown, cast to
                    // String, so entries are expected to be strings.
                    if (TextUtils.isEmpty(contactDisplayName)) {
                        contactDisplayName = (String) jidsList.get(i);
                    }

                    invalidContacts.append(" ");
                    invalidContacts.append(contactDisplayName);
                    if (i < jidsList.size() - 1) {
                        invalidContacts.append(",");
                    }
                }
                positiveButtonText.setText(invalidContacts);
                Button okButton = alertDialogView.findViewById(R.id.alert_confirm_btn);
                // The OK listener receives the dialog, the second parsed list and the
                // conversation.
                okButton.setOnClickListener(new UnsupportedContactsClickListener(this, alertDialog, remainingJids, conversation));
                alertDialog.show();
                Rect displayRectangle = new Rect();
                Window window = getWindow();
                if (window != null) {
                    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                    if (alertDialog.getWindow() != null) {
                        alertDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.8f), (int) alertDialog.getWindow().getAttributes().height);
                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                }
            } else {
                // With nothing to warn about, GroupChatActivity starts with the title as "name"
                // and the timestamp as "id".
                Intent intent = new Intent(this, GroupChatActivity.class);
                intent.putExtra("name", conversation.getTitle());
                intent.putExtra("id", conversation.getTimestamp());
                startActivity(intent);
            }

        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the group-size-exceeded message; the OK handler gets the flag, true from onCreate in
     * add-contact mode and false after a refused submission.
     */
    private void showMaxSizeDialog(final boolean isAddContactsAction) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.DefaultAlertDialogTheme).create();
        alertDialog.setMessage(getString(R.string.GROUP_CHAT_MAX_SIZE_EXCEEDED));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.QTN_OK),
                new GroupInfoOpenListener(this, isAddContactsAction, alertDialog));
        alertDialog.show();
    }


    /**
     * Generic non-cancelable alert for group results and request errors; its button only dismisses
     * it, and the width is set to 80% of the visible frame after show.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.generic_alert_layout, null);
        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        TextView txvTitle = view.findViewById(R.id.alert_title);
        txvTitle.setText(title);
        TextView text = view.findViewById(R.id.alert_text);
        text.setText(message);
        Button okButton = view.findViewById(R.id.alert_confirm_btn);
        okButton.setOnClickListener(new DialogDismissListener(alertDialog, 0));
        alertDialog.show();
        Rect displayRectangle = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.8f), (int) alertDialog.getWindow().getAttributes().height);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    /**
     * Syncs the footer with the selected count: strip and confirm shown when the count is above 0,
     * prompt shown otherwise; the group modes also stop the prompt's bounce and rebind the strip.
     */
    final void updateSelectionViews() {
        int selectedCount = contactSelectorViewModel.getSelectedCount();

        boolean isContactSelected =  selectedCount > 0;

        findViewById(R.id.selected_contacts_recycle_view).setVisibility(isContactSelected ?
                View.VISIBLE : View.GONE);
        findViewById(R.id.confirm_action_img_view).setVisibility(isContactSelected && !confirmSuppressed ?
                View.VISIBLE : View.GONE);
        findViewById(R.id.select_contacts_description_txv).setVisibility(isContactSelected ?
                View.GONE : View.VISIBLE);

        switch (contactSelectorViewModel.getActionType()) {
            case CREATE_NEW_GROUP:
            case ADD_GROUP_CONTACT:
                findViewById(R.id.select_contacts_description_txv).clearAnimation();
                selectedContactsAdapter.notifyDataSetChanged();
                break;
        }

        // The count is read again, and the last visibility call for the confirm button uses only
        // this count, overriding the earlier one.
        selectedCount = contactSelectorViewModel.getSelectedCount();

        TextView selectedCountTx = findViewById(R.id.selected_contacts_count_txv);
        selectedCountTx.setText(String.valueOf(selectedCount));
        findViewById(R.id.confirm_action_img_view).setVisibility(selectedCount <= 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the number picker for one contact unless a picker is already showing; the list must be
     * non-empty because its first entry's name is the title, and the predicate passes lists of
     * more than one number.
     */
    static void showMultiChoiceDialog(ContactSelectorActivity_ activity, String str, ArrayList<PhoneNumberInfo> arrayList) {
        Dialog localDialog = activity.multiChoiceDialog;
        if ((localDialog == null) || (localDialog != null && !localDialog.isShowing())) {
            ArrayList<String> numbersList = new ArrayList<>();
            Iterator<PhoneNumberInfo> numberIterator = arrayList.iterator();

            while (numberIterator.hasNext()) {
                PhoneNumberInfo info = (PhoneNumberInfo) numberIterator.next();
                numbersList.add(info.number);
            }

            String[] numbersArray = numbersList.toArray(new String[0]);
            // One boolean per number, all false at start; the same array goes to the choice,
            // confirm and clear listeners, so all three share one set of checks.
            boolean[] selectedNumbers = new boolean[numbersArray.length];
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DefaultAlertDialogTheme);
            builder.setTitle(arrayList.get(0).name);
            builder.setIcon(R.drawable.activity_logo);
            builder.setCancelable(false);
            builder.setMultiChoiceItems(numbersArray, selectedNumbers, new ContactChoiceListener(selectedNumbers));
            builder.setPositiveButton(activity.getString(R.string.QTN_OK),
                    new ContactSelectorConfirmListener(activity, selectedNumbers, str, arrayList));
            builder.setNegativeButton(activity.getString(R.string.QTN_CANCEL), new SslRetryDialogListener(0));
            builder.setNeutralButton(activity.getString(R.string.IPHONE_TAB_RECENT_CLEAR),
                    new ClearSelectionListener(selectedNumbers));
            builder.create();
            // The dialog is stored on the activity so the showing check above finds it on the next
            // call.
            activity.multiChoiceDialog = builder.create();
            activity.multiChoiceDialog.show();
        }
    }
}
