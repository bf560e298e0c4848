/*
 * Drives one contact's chat or call-history screen. It builds a presenter from the launching
 * intent's extras and wires a RecyclerView, its adapter and a selection tracker over the shared
 * _messageEntryList. On each resume it re-registers listeners, picks the system or the in-app
 * virtual keyboard and asks the presenter to load history. The presenter answers through
 * showMessages, showStatus and setContactInfo, while cache and contact events come back as reloads
 * or as onItemAdded calls posted to the RecyclerView's handler. Static helpers take the activity
 * explicitly and serve as entry points for listener objects. Each permission request code they
 * pass is matched by a case in onRequestPermissionsResult.
 */
package com.garvirio.mvp_Improved.history;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.selection.DefaultSelectionTracker;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.ActivityClickListener;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.MapActivity;
import com.garvirio.android.activity.MediaListActivity;
import com.garvirio.android.activity.MultiActionClickListener2;
import com.garvirio.android.activity.PlayVideoActivity;
import com.garvirio.beta.R;
import com.garvirio.mvpbase.BaseMvpActivity;

import app.contacthistory.ChatTextClearListener;
import app.contacthistory.ContactCallbacks;
import app.contacthistory.ContactHistoryResultListener;
import app.contacthistory.ContactHistoryView;
import app.contacthistory.DeleteMessagesClickListener;
import app.contacthistory.KeyboardModeClickListener;
import app.contacthistory.MessageListAdapter;
import app.contacthistory.PermissionRequestTask;
import app.contacthistory.RecyclerTapDetector;
import app.contacthistory.VirtualKeyboardClickListener;

import app.contacthistory.ui.ContactHistoryAdapter;
import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.HistoryListener;
import app.contacthistory.ui.MessageEntry;

import app.contactpicker.DialogActionListener;
import app.contactpicker.DismissDialogListener;
import app.contactpicker.HistoryKind;

import app.call2.CallHandler;
import app.config.ServerUrls;
import app.context.PushManager;
import app.context.AppPreferences;
import app.core.ActionType2;
import app.core.ActivationHelper;
import app.core.CallOptions;
import app.core.ConfirmCallback;
import app.core.FileOpener;
import app.core.PinDialogs;
import app.core.ThemeUtils;
import app.core.UrlClickMethod;
import app.crash.SipSettingsHelper;
import app.callstate.InvalidLicenseStatus;
import app.callstate.CallStateMachine;
import app.dialog.NotificationHelper;
import app.keymanager.KeyManager2;
import app.keymanager.KeyServerConnectionException;
import app.keymanager.KeyServerTimeoutException;
import app.keymanager.ResourceIds;
import app.keymanager.RevokedKeyException;
import app.license.LicenseManager;
import pin.PinException;
import pin.PinManager;
import app.upload.AttachmentManager;
import app.upload.DecryptFileTask;
import app.upload.EncryptFileTask;
import app.upload.FileTypes;
import app.upload.TransferDatabase;
import app.upload.FileDownloadTask;
import app.listeners.ActionClickListener;
import app.listeners.ClickDispatcher2;
import app.listeners.DialogClickListener;
import app.listeners.MultiResultHandler;
import app.listeners.PreferenceClickListener;
import app.listeners.RemoveContactConfirmListener;
import app.ui.listeners.CancelOrDismissListener;
import app.ui.listeners.NavigationClickListener;
import app.ui.listeners.SecurityResultCallback;

import attachment.FileSaveTask;
import attachment.FileTaskCallback;
import app.preview.ImagePreviewTask;
import phone.PhoneNumberFormatter;
import app.info.AppInfo;
import app.threads.AppThreads;
import app.contactstatus.ContactEntry;
import contacts.ContactsListener;
import app.contacts.ContactsRepository;
import app.contactstatus.ContactUpdate;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.Cursor;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Implements the view contract plus several listener interfaces so that the history cache, the
 * contacts repository, the adapter and file tasks can call straight back into this screen. Most of
 * those callbacks either reload history or hop onto the UI thread through the RecyclerView's
 * handler.
 */
public class ContactHistoryActivity extends BaseMvpActivity implements ContactHistoryView, ContactsListener, HistoryListener, ContactCallbacks, FileTaskCallback {

    public static final int FLAG_NONE = 0;

    /**
     * Starts true but is overwritten in onResume from the
     * "ApplicationSettings.virtualKeyboardEnabled" preference, which defaults to false.
     * sendTextMessage reads it to decide whether the text comes from the virtual-keyboard text
     * view or from the ordinary EditText.
     */
    private boolean virtualKeyboardEnabled = true;
    /**
     * Built in onInit over the same _messageEntryList instance as the adapter, so the selection
     * tracker's keys and positions stay in step with what is displayed.
     * setFavoriteForPlainMessages also uses it to turn an entry back into an adapter position.
     */
    private MessageListAdapter keyProvider;
    /**
     * Created and attached in onInit before anything else touches it. Every load, send, delete and
     * call action goes through it, and it is detached in onDestroy.
     */
    ContactHistoryPresenter _contactHistoryPresenter;
    /**
     * Read once, when the activity object is constructed, from the remote-address-book SIP
     * setting. showStatus uses it to show only the raw number and hide the add-contact affordance.
     */
    boolean hideContactNumber;
    /**
     * Set by openCameraCapture to the FileProvider URI handed to the camera as EXTRA_OUTPUT, and
     * read back by onVideoCaptured. Nothing else in this class writes it.
     */
    private Uri photoUri;
    /**
     * Generated camera file name. It is written to and read from the instance-state bundle under
     * "OUTPUT_FILE_URI_EXTRA" so it survives a process restart while the camera app is in front.
     */
    private String outputFileName;
    /**
     * Backing list shared by the adapter and the key provider. showMessages, clearChat and
     * onNewIntent clear and refill it in place; assigning a new list after onInit would detach it
     * from both.
     */
    ArrayList<HistoryEntry> _messageEntryList;
    ContactHistoryAdapter _contactHistoryAdapter;
    /**
     * Count of received entries that arrived while the list was not scrolled to the bottom, shown
     * in the unread badge. onInit, onNewIntent and resetUnreadCount set it back to zero.
     */
    int unreadCount;
    DefaultSelectionTracker tracker;
    /**
     * Contextual action bar for multi-selection. It may be null, and callers always null-check it
     * before calling finish(), except updateMenuFavoriteItems.
     */
    ActionMode actionMode;
    RecyclerView recyclerView;
    /**
     * Tracks whether the activity is between onResume and onPause; exposed through
     * isActivityResumed.
     */
    private boolean isResumed = false;
    private final ServerUrls settingsHelper;

    /**
     * Both fields are read from the AppPreferences singleton during construction, before onCreate,
     * so that singleton must already be initialised whenever the system instantiates this
     * activity.
     */
    public ContactHistoryActivity() {
        hideContactNumber = AppPreferences.getInstance().getSettingsManager().getSipSettings().isRemoteAddressBook();
        settingsHelper = AppPreferences.getInstance().getSettingsManager();
    }

    /**
     * Activity-result launchers must be registered before the activity reaches STARTED, which
     * declaring them as field initializers guarantees. Each one is launched by a helper below, and
     * its callback receives the ActivityResult.
     */
    ActivityResultLauncher<Intent> videoCaptureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onLocationPicked(this, result));

    ActivityResultLauncher<Intent> contactInsertLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new AudioPermissionCallback(this));

    ActivityResultLauncher<Intent> documentPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new AttachmentResultListener(this));

    ActivityResultLauncher<Intent> imageCaptureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ContactHistoryResultListener(this));

    ActivityResultLauncher<Intent> locationPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MultiResultHandler(this, 7));

    /**
     * Key listeners are created once and shared by every key view; bindKeyboardListeners attaches
     * them to the virtual keyboard rows on each resume.
     */
    private final app.contacthistory.ContactHistoryClickListener deleteKeyClickListener = new app.contacthistory.ContactHistoryClickListener(this, 1);

    private final ChatTextClearListener deleteKeyLongClickListener = new ChatTextClearListener(this);

    private final MultiActionClickListener2 shiftKeyClickListener = new MultiActionClickListener2(this, 9);

    private final ContactHistoryClickListener spaceKeyClickListener = new ContactHistoryClickListener(this, 2);

    private final PreferenceClickListener charKeyClickListener = new PreferenceClickListener(this, 4);

    private final KeyboardModeClickListener charsKeyClickListener = new KeyboardModeClickListener(this, 0);

    /**
     * Registered with LocalBroadcastManager for "PAUSE_UPLOAD_INTENT_FILTER" in onResume and
     * unregistered in onPause, so it only receives broadcasts while the screen is in the
     * foreground.
     */
    private final BroadcastReceiver pauseUploadReceiver = new PauseUploadReceiver();

    /**
     * Opens a transferred attachment according to its MIME prefix. It first cancels the
     * notification keyed by the attachment UUID's hashCode. If a decrypted "<uuid>_PLAIN" file
     * exists, it is moved to a unique file named after displayName inside filesDir, and the new
     * FileProvider URI replaces the stored one in TransferDatabase. From then on fileUri points at
     * that file.
     */
    private void openAttachment(Uri fileUri, String attUuid, String contentType, String displayName) {
        NotificationHelper.getInstance().cancelNotification(attUuid.hashCode());
        File cryptFile = new File(getFilesDir(), attUuid.concat("_PLAIN"));
        boolean cryptFileExists = cryptFile.exists();
        if (cryptFileExists) {
            File filesDir = PrivateDroidApplication.getContext().getFilesDir();
            File newFile = FileTypes.makeUniqueFile(new File(filesDir, displayName));
            // The rename only runs when the target's canonical path stays inside filesDir, so a
            // displayName containing ".." or separators cannot place the file elsewhere. If the
            // check or the rename fails, fileUri keeps the value passed in, which may be null.
            if (isInsideDirectory(filesDir, newFile) && cryptFile.renameTo(newFile)) {
                fileUri = FileProvider.getUriForFile(PrivateDroidApplication.getContext(), FileTypes.getLogFileAuthority(), newFile);
                TransferDatabase.getInstance().updateUri(fileUri, attUuid);
            }
        }
        // Gives up only when there was neither a plain file nor a stored URI. A plain file whose
        // rename failed still falls through with a possibly null fileUri, and each branch below
        // deals with null in its own way.
        if (!cryptFileExists && fileUri == null) {
            Toast.makeText(this, R.string.ATTACHMENT_PREVIEW_NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
            return;
        }
        // Dispatch is by prefix: "image" goes to an async preview, "video" to PlayVideoActivity,
        // voice or audio types to FileOpener, "map" to MapActivity, and anything else to a system
        // chooser.
        if (contentType.startsWith("image")) {
            if (fileUri != null) {
                new ImagePreviewTask(fileUri, displayName, this).execute();
            }
        } else if (contentType.startsWith("video")) {
            Intent intent = new Intent(this, PlayVideoActivity.class);
            intent.putExtra("media_name", displayName);
            // PlayVideoActivity always receives a string extra; an empty string stands for no URI.
            intent.putExtra("media_uri", fileUri != null ? fileUri.toString() : "");
            startActivity(intent);
        } else if (FileTypes.isVoiceOrAudio(contentType)) {
            FileOpener.open(this, displayName, attUuid, fileUri);
        } else if (contentType.startsWith("map")) {
            if (fileUri != null) {
                try {
                    // Map attachments are the small JSON documents written by onMapLocationSent,
                    // holding string "latitude" and "longitude" fields. The bytes are decoded with
                    // the platform default charset, and any read, parse or missing-key error ends
                    // in the toast.
                    byte[] mapData = FileTypes.readUriBytes(fileUri);
                    String dataString = new String(mapData);
                    JSONObject jsonObject = new JSONObject(dataString);

                    Intent intent = new Intent(this, MapActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("actionType", ActionType2.DIPLAY_LOCATION);
                    bundle.putString("latitude", jsonObject.getString("latitude"));
                    bundle.putString("longitude", jsonObject.getString("longitude"));
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.CAN_NOT_COMPLETE_THIS_OPERATION), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, FileTypes.normalizeMime(contentType));
                // The chooser target gets read and write grants on the content URI, and NO_HISTORY
                // keeps the viewer out of the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // The catch covers the case where no installed app can handle the normalised MIME
                // type.
                Intent chooser = Intent.createChooser(intent, getString(R.string.FILE_OPEN_FILE));
                startActivity(chooser);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.FILE_NO_SUCH_ACTIVITY_ERROR), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. The separator is appended
     * to the base so that a sibling directory sharing a prefix does not match: with base
     * "/d/files" the prefix is "/d/files/", so "/d/files2/x" fails while "/d/files/x" passes. An
     * IOException while resolving counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private static String stripEuroSuffix(String text) {
        if (text.endsWith("\u20ec")) {
            return text.substring(0, text.length()-1);
        }
        return text;
    }

    /**
     * Walks only the direct children of one keyboard row. Any child that is not delete, shift,
     * space or chars is treated as a character key. Delete also gets a long-click listener for
     * clearing the text.
     */
    private void bindKeyboardListeners(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int id = child.getId();

            if (id == R.id.button_delete) {
                child.setOnClickListener(deleteKeyClickListener);
                child.setOnLongClickListener(deleteKeyLongClickListener);
            } else if (id == R.id.button_shift) {
                child.setOnClickListener(shiftKeyClickListener);
            } else if (id == R.id.button_space) {
                child.setOnClickListener(spaceKeyClickListener);
            } else if (id == R.id.button_chars) {
                child.setOnClickListener(charsKeyClickListener);
            } else {
                child.setOnClickListener(charKeyClickListener);
            }
        }
    }

    /**
     * Reads the extras that identify the contact and hands them to the presenter. A missing
     * CONTACT_TYPE becomes 0, a missing RAW_CONTACT_ID becomes -1, and a missing HISTORY_TYPE
     * becomes null. onInit and onNewIntent both call this after the presenter exists.
     */
    private void loadFromIntent(Intent intent) {
        HistoryKind historyKind = (HistoryKind) intent.getSerializableExtra("HISTORY_TYPE");
        String number = intent.getStringExtra("PHONE_NUMBER");
        String contactName = intent.getStringExtra("CONTACT_NAME");
        int contactType = intent.getIntExtra("CONTACT_TYPE", 0);
        int contactId = intent.getIntExtra("RAW_CONTACT_ID", -1);
        _contactHistoryPresenter.init(historyKind, number, contactName, contactType, contactId);
    }

    /**
     * The checkbox layout is inflated every time but only set as the dialog body for message
     * history. The same view is always passed to the positive-button listener, which ends in
     * handleDeleteConfirm; for call history the checkbox is never shown, so its state is whatever
     * the layout starts with.
     */
    private void showDeleteConfirmation() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertView = layoutInflater.inflate(R.layout.alert_with_check_box_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DefaultAlertDialogTheme);
        if (_contactHistoryPresenter.getHistoryType() == HistoryKind.MESSAGE_HISTORY) {
            builder.setTitle(R.string.DELETE_HISTORY_SINGLE_CHAT_CONFIRMATION_TEXT);
            builder.setView(alertView);
        } else {
            builder.setTitle(R.string.DELETE_CALL_HISTORY_CONFIRMATION_TEXT);
        }
        builder.setNegativeButton(android.R.string.no, new DismissDialogListener(3));
        builder.setPositiveButton(android.R.string.yes, new DialogActionListener(1, alertView, this));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The switcher alternates between the list and the empty view. showNext is called only when
     * the wrong child is current, which makes repeated calls with the same flag harmless; an
     * unconditional showNext would flip back on the second call.
     */
    private void toggleEmptyView(boolean hasContacts) {
        ViewSwitcher switcher = findViewById(R.id.view_switcher_contact_history);
        if (hasContacts) {
            if (switcher.getCurrentView().getId() != R.id.contact_history_recycle_view) {
                switcher.showNext();
            }
        } else {
            if (switcher.getCurrentView().getId() != R.id.contact_history_empty_view) {
                switcher.showNext();
            }
        }
    }

    /**
     * Opens MapActivity in send-location mode. The picked coordinates return through
     * locationPickerLauncher's result handler.
     */
    private void sendLocation() {
        Intent intent = new Intent(this, MapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("actionType", ActionType2.SEND_LOCATION);
        intent.putExtras(bundle);
        locationPickerLauncher.launch(intent);
    }

    /**
     * Flips the case of every key label in one row except shift, delete and space. Each remaining
     * child is cast to Button and its first character is swapped, so 'a' becomes 'A' and 'Q'
     * becomes 'q'. Characters with no case come back unchanged because toLowerCase leaves them as
     * they are.
     */
    private static void toggleKeyCase(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getId() == R.id.button_shift) {
                // Ignore the shift key
            } else if (child.getId() == R.id.button_delete) {
                // Ignore the delete key
            } else if (child.getId() == R.id.button_space) {
                // Ignore the space key
            } else {
                Button keyButton = (Button)child;
                char val = keyButton.getText().charAt(0);
                val = Character.isLowerCase(val) ? Character.toUpperCase(val) : Character.toLowerCase(val);
                String newStringValue = Character.toString(val);
                keyButton.setText(newStringValue);
            }
        }
    }

    /**
     * Requires a PIN before the panel can open at all. isOpen is read before anything changes.
     * When closing, the panel shrinks and is hidden by the listener at animation end. When
     * opening, it is made visible first so the grow animation has something to draw. The icon
     * rotation listener receives the same isOpen value.
     */
    public static void toggleToolsPanel(ContactHistoryActivity contactHistoryActivity, ImageView v) {
        if (!app.storage.PinManager.getInstance().hasPin()) {
            PinDialogs.showCantDownloadDialog(contactHistoryActivity);
            return;
        }

        View toolsPanel = contactHistoryActivity.findViewById(R.id.tools_panel);
        boolean isOpen = toolsPanel.getVisibility() == View.VISIBLE;

        Animation openingRotateAnimation = AnimationUtils.loadAnimation(contactHistoryActivity, R.anim.rotate_around_center);
        openingRotateAnimation.setAnimationListener(new IconFadeListener(contactHistoryActivity, v, isOpen));

        v.startAnimation(openingRotateAnimation);

        Animation toolsPanelAnimation;
        if (isOpen) {
            toolsPanelAnimation = AnimationUtils.loadAnimation(contactHistoryActivity, R.anim.shrink_from_top);
            toolsPanelAnimation.setAnimationListener(new HideOnAnimationEndListener(contactHistoryActivity));
        } else {
            toolsPanelAnimation = AnimationUtils.loadAnimation(contactHistoryActivity, R.anim.grow_from_bottom);
            contactHistoryActivity.setToolsPanelVisibility(View.VISIBLE);
        }
        toolsPanel.startAnimation(toolsPanelAnimation);
    }

    /**
     * Picks the input view by keyboard mode. In virtual mode the text sits in the switcher's next
     * (non-current) child; the keys are set back to upper case by clicking shift when they
     * currently read lowercase, and the trailing marker is stripped. The message is then trimmed,
     * and an empty result only clears the field.
     */
    public static void sendTextMessage(ContactHistoryActivity contactHistoryActivity, TextView taggedMessageBody, TextView taggedMessageSubject) {
        TextView sendMessageBody;
        ViewSwitcher keyboardSwitcher = contactHistoryActivity.findViewById(R.id.switcher_component);
        if (contactHistoryActivity.virtualKeyboardEnabled) {
            // In virtual-keyboard mode the message text view is whichever switcher child is not
            // currently displayed.
            sendMessageBody = (TextView) keyboardSwitcher.getNextView();

            TextView key = contactHistoryActivity.findViewById(R.id.button_a);
            if (key.getText().toString().equals("a")) {
                View shiftButton = contactHistoryActivity.findViewById(R.id.button_shift);
                shiftButton.performClick();
            }

            String text = sendMessageBody.getText().toString();

            // Strips the trailing marker before the text is read, so the marker is never sent.
            sendMessageBody.setText(stripEuroSuffix(text));

            // Reset the scroll position to the beginning of the text.
            sendMessageBody.scrollTo(0, 0);
        } else {
            sendMessageBody = contactHistoryActivity.findViewById(R.id.contact_history_chat_edit_text);
        }

        String message = sendMessageBody.getText().toString().trim();
        if (message.length() == 0) {
            sendMessageBody.setText("");
        } else {
            boolean isPaidServiceExpired;
            // The send is refused unless the license is blocked or its state is 1. For any other
            // state the alert is shown instead; state 3 additionally puts the call state machine's
            // idle state offline and makes it current before the alert.
            if (!LicenseManager.isLicenseBlocked() && LicenseManager.getInstance().getLicenseState() != 1) {
                if (LicenseManager.getInstance().getLicenseState() == 3) {
                    CallStateMachine stateMachine = PushManager.callManager;
                    InvalidLicenseStatus currentState = stateMachine.idleState;
                    currentState.goOffline();
                    stateMachine.setStatus(currentState);
                }
                isPaidServiceExpired = true;
            } else {
                isPaidServiceExpired = false;
            }
            if (isPaidServiceExpired) {
                Resources resources = contactHistoryActivity.getApplicationContext().getResources();
                String title = resources.getString(R.string.IPHONE_CANNOT_MSG_SECURE_LICENSE_EXPIRED_TITLE);
                String message1 = resources.getString(R.string.QTN_NO_LIC_DIALOG_TEXT);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contactHistoryActivity, R.style.DefaultAlertDialogTheme);
                alertDialogBuilder.setTitle(title).setMessage(message1).setCancelable(false).setPositiveButton(R.string.BB_TEXT_CONTINUE, new CancelOrDismissListener(1));
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                // The body view's tag carries the id of the message being replied to; no tag
                // becomes an empty string.
                String taggedMessageId = taggedMessageBody.getTag() != null ? (String) taggedMessageBody.getTag() : "";
                // Sends the trimmed text, then clears the input, the tagged subject and the tag
                // and hides the reply box. This keeps the next message from inheriting the reply
                // context.
                contactHistoryActivity._contactHistoryPresenter.sendMessage(sendMessageBody.getText().toString().trim(), taggedMessageSubject.getText().toString(), taggedMessageId);

                sendMessageBody.setText(null);
                taggedMessageSubject.setText(null);
                taggedMessageBody.setTag(null);

                ConstraintLayout taggedMessageBox = contactHistoryActivity.findViewById(R.id.tagged_message_container_ll);
                if(taggedMessageBox != null) {
                    taggedMessageBox.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Positive-button handler for showDeleteConfirmation. The checkbox value is false when the
     * view has no checkbox. It is passed to the presenter's deleteHistory before the dialog is
     * dismissed.
     */
    public static void handleDeleteConfirm(ContactHistoryActivity contactHistoryActivity, View v, DialogInterface dialogInterface) {
        CheckBox checkBox = v.findViewById(R.id.checkbox);
        boolean bSelected = false;
        if (checkBox != null) {
            bSelected = checkBox.isChecked();
        }
        contactHistoryActivity._contactHistoryPresenter.deleteHistory(bSelected);
        dialogInterface.dismiss();
    }

    /**
     * The adapter advances its current match and returns that match's position. updateSearchResult
     * ignores negative positions, which covers the no-match case.
     */
    public static void scrollToNextOccurrence(ContactHistoryActivity contactHistoryActivity) {
        contactHistoryActivity.updateSearchResult(contactHistoryActivity._contactHistoryAdapter.nextOccurrence());
    }

    /**
     * Uses the usual three-way permission flow. When granted, it launches the capture intent only
     * if some app resolves it and otherwise does nothing. When a rationale is due, it shows a
     * confirm dialog whose callback continues the flow. Otherwise it requests CAMERA directly with
     * code 451, which onRequestPermissionsResult answers by launching the same intent.
     */
    public static void openVideoCapture(ContactHistoryActivity contactHistoryActivity) {
        int cameraPermission = ContextCompat.checkSelfPermission(contactHistoryActivity, Manifest.permission.CAMERA);
        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (takeVideoIntent.resolveActivity(contactHistoryActivity.getPackageManager()) != null) {
                contactHistoryActivity.videoCaptureLauncher.launch(takeVideoIntent);
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(contactHistoryActivity, Manifest.permission.CAMERA)) {
            String warningTitle = contactHistoryActivity.getString(R.string.QTN_WARNING_TITLE);
            String warningMsg = contactHistoryActivity.getString(R.string.PERMISSION_REQUEST_RATIONALE_CAMERA);
            ConfirmCallback resultCallback = new PermissionRequestTask(contactHistoryActivity, 0);
            PinDialogs.showConfirmDialog(contactHistoryActivity, warningTitle, warningMsg, resultCallback);
        } else {
            ActivityCompat.requestPermissions(contactHistoryActivity, new String[]{Manifest.permission.CAMERA}, 451);
        }
    }

    /**
     * Same flow as video capture but for still photos. The rationale callback and the direct
     * request both use code 443, whose granted result calls openCameraCapture.
     */
    public static void openPhotoCapture(ContactHistoryActivity contactHistoryActivity) {
        int cameraPermission = ContextCompat.checkSelfPermission(contactHistoryActivity, Manifest.permission.CAMERA);
        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            contactHistoryActivity.openCameraCapture();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(contactHistoryActivity, Manifest.permission.CAMERA)) {
            String warningTitle = contactHistoryActivity.getString(R.string.QTN_WARNING_TITLE);
            String warningMsg = contactHistoryActivity.getString(R.string.PERMISSION_REQUEST_RATIONALE_CAMERA);
            ConfirmCallback resultCallback = () -> ActivityCompat.requestPermissions(contactHistoryActivity, new String[]{Manifest.permission.CAMERA}, 443);
            PinDialogs.showConfirmDialog(contactHistoryActivity, warningTitle, warningMsg, resultCallback);
        } else {
            ActivityCompat.requestPermissions(contactHistoryActivity, new String[]{Manifest.permission.CAMERA}, 443);
        }
    }

    /**
     * Needs READ_CONTACTS before opening the contact editor. Request code 100 maps back to
     * openContactInsert in onRequestPermissionsResult.
     */
    public static void requestContactInsert(ContactHistoryActivity contactHistoryActivity) {
        int contactsPermission = ContextCompat.checkSelfPermission(contactHistoryActivity, Manifest.permission.READ_CONTACTS);
        if (contactsPermission == PackageManager.PERMISSION_GRANTED) {
            contactHistoryActivity.openContactInsert();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(contactHistoryActivity, Manifest.permission.READ_CONTACTS)) {
            String warningTitle = contactHistoryActivity.getString(R.string.QTN_WARNING_TITLE);
            String warningMsg = contactHistoryActivity.getString(R.string.PERMISSION_REQUEST_RATIONALE_CONTACTS);
            ConfirmCallback resultCallback = new SecurityResultCallback(contactHistoryActivity, 5);
            PinDialogs.showConfirmDialog(contactHistoryActivity, warningTitle, warningMsg, resultCallback);
        } else {
            ActivityCompat.requestPermissions(contactHistoryActivity, new String[]{Manifest.permission.READ_CONTACTS}, 100);
        }
    }

    /**
     * On RESULT_OK the file at photoUri is handed to FileSaveTask for this contact's number.
     * Nothing happens when photoUri is null or the user cancelled, and any other result code shows
     * the camera-unavailable toast.
     */
    public static void onVideoCaptured(ContactHistoryActivity contactHistoryActivity, ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            if (contactHistoryActivity.photoUri != null) {
                new FileSaveTask(contactHistoryActivity, contactHistoryActivity.photoUri, true, contactHistoryActivity, contactHistoryActivity._contactHistoryPresenter.getPhoneNumber(), true).execute();
            }
        } else if (result.getResultCode() != RESULT_CANCELED) {
            Toast.makeText(contactHistoryActivity, R.string.CAMERA_NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Item 0 deletes the selected entries through the presenter. Item 1 runs
     * sendDeleteNotifications on the app thread pool so the presenter's work stays off the UI
     * thread. The action mode is closed whatever was chosen.
     */
    public static void onDeleteChoice(ContactHistoryActivity contactHistoryActivity, List selectedItems, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                contactHistoryActivity._contactHistoryPresenter.deleteEntries(selectedItems);
                dialog.dismiss();
                break;
            case 1:
                ContactHistoryPresenter presenter = contactHistoryActivity._contactHistoryPresenter;
                AppThreads.getInstance().execute(() -> ContactHistoryPresenter.sendDeleteNotifications(presenter, selectedItems));
                dialog.dismiss();
        }

        // Close the ContextualActionBar
        if (contactHistoryActivity.actionMode != null) {
            contactHistoryActivity.actionMode.finish();
        }
    }

    /**
     * Single-choice variant used when only the first item is offered; any other index just closes
     * the action mode.
     */
    public static void onDeleteForYouChoice(ContactHistoryActivity contactHistoryActivity, List selectedItems, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                contactHistoryActivity._contactHistoryPresenter.deleteEntries(selectedItems);
                dialog.dismiss();
        }

        // Close the ContextualActionBar
        if (contactHistoryActivity.actionMode != null) {
            contactHistoryActivity.actionMode.finish();
        }
    }

    /**
     * Calls requestKey("601") before anything else. Up to API 32 (S_V2), reading a picked document
     * needs READ_EXTERNAL_STORAGE, requested with code 440. Newer versions open the system picker
     * directly.
     */
    public static void openDocumentPicker(ContactHistoryActivity contactHistoryActivity) {
        KeyManager2.getInstance().requestKey("601");
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            int memoryPermission = ContextCompat.checkSelfPermission(contactHistoryActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (memoryPermission == PackageManager.PERMISSION_GRANTED) {
                contactHistoryActivity.pickDocument();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(contactHistoryActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                String warningTitle = contactHistoryActivity.getString(R.string.QTN_WARNING_TITLE);
                String warningMsg = contactHistoryActivity.getString(R.string.PERMISSION_REQUEST_RATIONALE_MEMORY);
                ConfirmCallback resultCallback = () -> ActivityCompat.requestPermissions(contactHistoryActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 440);
                PinDialogs.showConfirmDialog(contactHistoryActivity, warningTitle, warningMsg, resultCallback);
            } else {
                ActivityCompat.requestPermissions(contactHistoryActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 440);
            }
        } else  {
            contactHistoryActivity.pickDocument();
        }
    }

    /**
     * Removes the entry with this unique id from the adapter; onTimeSelected posts this call onto
     * the UI thread.
     */
    public static void selectItem(ContactHistoryActivity contactHistoryActivity, long id) {
        contactHistoryActivity._contactHistoryAdapter.removeItem(id);
    }

    /**
     * Needs both fine and coarse location. The rationale dialog is used only when both permissions
     * want a rationale, otherwise both are requested together with code 453.
     * onRequestPermissionsResult then checks only the first result, which is fine location.
     */
    public static void openLocationPicker(ContactHistoryActivity contactHistoryActivity) {
        int fineLocationPermission = ContextCompat.checkSelfPermission(contactHistoryActivity, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(contactHistoryActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
            contactHistoryActivity.sendLocation();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(contactHistoryActivity, Manifest.permission.ACCESS_FINE_LOCATION) && ActivityCompat.shouldShowRequestPermissionRationale(contactHistoryActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String warningTitle = contactHistoryActivity.getString(R.string.QTN_WARNING_TITLE);
            String warningMsg = contactHistoryActivity.getString(R.string.PERMISSION_REQUEST_RATIONALE_GPS);
            ConfirmCallback resultCallback = new PermissionRequestTask(contactHistoryActivity, 1);
            PinDialogs.showConfirmDialog(contactHistoryActivity, warningTitle, warningMsg, resultCallback);
        } else {
            ActivityCompat.requestPermissions(contactHistoryActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 453);
        }
    }

    public static void removeLastCharacter(ContactHistoryActivity contactHistoryActivity) {
        TextView _textView = contactHistoryActivity.findViewById(R.id.contact_history_chat_text_view);
        String currentText = stripEuroSuffix(_textView.getText().toString());
        int textLength = currentText.length();
        if (textLength > 0) {
            textLength--;
            currentText = currentText.substring(0, textLength);
        }
        _textView.setText(currentText.concat("\u20ec"));
        if (currentText.length() == 0) {
            TextView key = contactHistoryActivity.findViewById(R.id.button_a);
            if (key.getText().toString().equals("a")) {
                View shiftButton = contactHistoryActivity.findViewById(R.id.button_shift);
                shiftButton.performClick();
            }
        }
    }

    /**
     * Handles one entry pushed for this contact. Whether to auto-scroll is read before the entry
     * is added, because adding raises the item count and would otherwise always look like "not at
     * bottom". A received message, with no PIN set or the PIN unlocked, plays a sound unless a
     * call is active and is processed on the thread pool. A received call entry is marked as seen.
     */
    public static void onItemAdded(ContactHistoryActivity contactHistoryActivity, HistoryEntry _entry) {
        boolean bAutoScroll = contactHistoryActivity.isAtBottom();
        if (contactHistoryActivity._contactHistoryPresenter.getHistoryType() == HistoryKind.MESSAGE_HISTORY &&
                (!PinManager.getInstance().isPinSet() || PinManager.getInstance().isUnlocked()) &&
                _entry.isReceived()) {
            if (!CallHandler.getInstance().isInCall()) {
                MediaPlayer mediaPlayer = MediaPlayer.create(contactHistoryActivity, R.raw.reload);
                AudioManager audioManager = (AudioManager) contactHistoryActivity.getSystemService(Context.AUDIO_SERVICE);
                // Sets the device-wide STREAM_MUSIC volume to index 1 with no UI flags before
                // starting the sound.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                mediaPlayer.start();
            }
            ContactHistoryPresenter presenter = contactHistoryActivity._contactHistoryPresenter;
            ArrayList entries = new ArrayList<>();
            entries.add(_entry);
            new ContactHistoryPresenter.ProcessMessagesTask(entries, presenter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (contactHistoryActivity._contactHistoryPresenter.getHistoryType() == HistoryKind.CALL_HISTORY &&
                (!PinManager.getInstance().isPinSet() || PinManager.getInstance().isUnlocked()) &&
                _entry.isReceived() ) {
            ArrayList<HistoryEntry> deleteList = new ArrayList<>();
            deleteList.add(_entry);
            contactHistoryActivity._contactHistoryPresenter.markCallsSeen(deleteList);
        }
        contactHistoryActivity._contactHistoryAdapter.addItem(_entry);
        // A received entry that arrives while the user is scrolled up raises the unread badge
        // instead of scrolling: two such arrivals show "2". Anything else hides the badge and
        // scrolls to the last entry of the shared list.
        if (_entry.isReceived() && !bAutoScroll) {
            ++contactHistoryActivity.unreadCount;
            contactHistoryActivity.findViewById(R.id.clayout_unread_msg).setVisibility(View.VISIBLE);
            TextView unreadMsgCount = contactHistoryActivity.findViewById(R.id.txv_unreadMsg);
            unreadMsgCount.setText(String.valueOf(contactHistoryActivity.unreadCount));
        } else {
            contactHistoryActivity.findViewById(R.id.clayout_unread_msg).setVisibility(View.GONE);
            contactHistoryActivity.recyclerView.smoothScrollToPosition(contactHistoryActivity._messageEntryList.size()-1);
        }
        contactHistoryActivity.toggleEmptyView(true);
    }

    /**
     * The count check avoids asking for position -1 on an empty list.
     */
    public static void scrollToLast(ContactHistoryActivity contactHistoryActivity) {
        final int count = contactHistoryActivity._contactHistoryAdapter.getItemCount();
        if (count > 0) {
            contactHistoryActivity.recyclerView.smoothScrollToPosition(count - 1);
        }
    }

    /**
     * Takes the content URI from the returned intent's data and saves it through FileSaveTask for
     * this contact. Cancellation is silent, and any other non-OK result shows the
     * camera-unavailable toast.
     */
    public static void onLocationPicked(ContactHistoryActivity contactHistoryActivity, ActivityResult result) {
        if (result.getData() != null && result.getResultCode() == RESULT_OK) {
            new FileSaveTask(contactHistoryActivity, result.getData().getData(), true, contactHistoryActivity, contactHistoryActivity._contactHistoryPresenter.getPhoneNumber(), true).execute();
        } else if (result.getResultCode() != RESULT_CANCELED) {
            Toast.makeText(contactHistoryActivity, R.string.CAMERA_NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
        }
    }

    public static void scrollToPreviousOccurrence(ContactHistoryActivity contactHistoryActivity) {
        contactHistoryActivity.updateSearchResult(contactHistoryActivity._contactHistoryAdapter.previousOccurrence());
    }

    /**
     * Turns coordinates returned by MapActivity into an attachment. The latitude and longitude
     * strings are written as a JSON object to "<random UUID>map" in filesDir, exposed through
     * FileProvider, and encrypted and sent with type "map" and the byte length as size.
     * openAttachment's map branch reads this same shape back. A null result is ignored, and any
     * failure shows a toast.
     */
    public static void onMapLocationSent(ContactHistoryActivity contactHistoryActivity, ActivityResult activityResult) {
        Intent resultData = activityResult.getData();
        if (resultData != null) {
            try {
                // Write the picked location to a file
                String latitude = resultData.getStringExtra("latitude");
                String longitude = resultData.getStringExtra("longitude");
                JSONObject json = new JSONObject();
                json.put("latitude", latitude);
                json.put("longitude", longitude);

                byte[] data = json.toString().getBytes();

                String fileUUID = UUID.randomUUID().toString();

                File _f = new File(PrivateDroidApplication.getContext().getFilesDir(), fileUUID.concat("map"));
                FileUtils.writeByteArrayToFile(_f, data);

                Uri uri = FileProvider.getUriForFile(contactHistoryActivity, FileTypes.getLogFileAuthority(), _f);

                EncryptFileTask ft = new EncryptFileTask(contactHistoryActivity,
                        contactHistoryActivity._contactHistoryPresenter.getPhoneNumber(),
                        uri, data.length, "map", -1L);
                ft.execute();

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(contactHistoryActivity, contactHistoryActivity.getString(R.string.CAN_NOT_COMPLETE_THIS_OPERATION), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Appends the pressed key's label before the trailing marker and re-adds the marker. When the
     * text was empty and keys showed upper case, shift is clicked after the first character so
     * only that character is capitalised: on an empty field, typing "H" leaves the keys lowercase.
     * Once the text passes six lines, each change in line count scrolls the view down by one line
     * height.
     */
    public static void appendKeyText(ContactHistoryActivity contactHistoryActivity, View v) {
        TextView _textView = contactHistoryActivity.findViewById(R.id.contact_history_chat_text_view);
        int lastLineCount = _textView.getLineCount();

        boolean wasEmptyBeforeEdit = _textView.getText().toString().length() == 0;

        TextView key = contactHistoryActivity.findViewById(R.id.button_a);
        boolean isWaitingForInput = false;
        if (wasEmptyBeforeEdit && key.getText().toString().equals("A")){
            isWaitingForInput = true;
        }

        String charValue = (String) ((Button)v).getText();
        String currentText = stripEuroSuffix(_textView.getText().toString());

        currentText = currentText.concat(charValue);
        _textView.setText(currentText.concat("\u20ec"));
        int newLineCount = _textView.getLineCount();
        if (wasEmptyBeforeEdit && isWaitingForInput) {
            View shiftButton = contactHistoryActivity.findViewById(R.id.button_shift);
            shiftButton.performClick();
        }
        if (newLineCount > 6 && newLineCount != lastLineCount) {
            int scrollDistance = _textView.getLineHeight();
            _textView.scrollBy(0, scrollDistance);
        }
    }

    /**
     * Flips key case only in rows ll_1, ll_2, ll_3 and ll_9; the other keyboard rows keep their
     * labels.
     */
    public static void bindKeyboardCase(ContactHistoryActivity contactHistoryActivity) {
        toggleKeyCase((ViewGroup)contactHistoryActivity.findViewById(R.id.ll_1));
        toggleKeyCase((ViewGroup)contactHistoryActivity.findViewById(R.id.ll_2));
        toggleKeyCase((ViewGroup)contactHistoryActivity.findViewById(R.id.ll_3));
        toggleKeyCase((ViewGroup)contactHistoryActivity.findViewById(R.id.ll_9));
    }

    public static void  scrollToLastItem(ContactHistoryActivity contactHistoryActivity) {
        final int count = contactHistoryActivity._contactHistoryAdapter.getItemCount();
        if (count > 0) {
            contactHistoryActivity.recyclerView.smoothScrollToPosition(count - 1);
        }
    }

    /**
     * Call history never offers favourites, so both items are hidden. For messages with a
     * selection, the "set favorite" item is shown whenever any selected entry is not yet a
     * favourite, otherwise "set not favorite" is shown. For example, two favourites and one
     * non-favourite gives isFav 2 and notFav 1, so "set favorite" is shown. With no selection the
     * items are left as they were.
     */
    static void updateMenuFavoriteItems(ContactHistoryActivity contactHistoryActivity) {
        if(contactHistoryActivity._contactHistoryPresenter.getHistoryType() == HistoryKind.CALL_HISTORY){
            contactHistoryActivity.actionMode.getMenu().findItem(R.id.set_favorite_item_menu).setVisible(false);
            contactHistoryActivity.actionMode.getMenu().findItem(R.id.set_not_favorite_item_menu).setVisible(false);
        } else {
            if(contactHistoryActivity.tracker.hasSelection()) {
                boolean showFavorite = false;
                int isFav = 0;
                int notFav = 0;

                for (Object o_item : contactHistoryActivity.tracker.getSelection()) {
                    HistoryEntry item = (HistoryEntry) o_item;
                    if (item.isFavorite()) {
                        isFav++;
                    } else {
                        notFav++;
                    }
                }

                if ((isFav > 0 && notFav > 0) || (isFav == 0 && notFav > 0)) {
                    showFavorite = true;
                }

                contactHistoryActivity.actionMode.getMenu().findItem(R.id.set_favorite_item_menu).setVisible(showFavorite);
                contactHistoryActivity.actionMode.getMenu().findItem(R.id.set_not_favorite_item_menu).setVisible(!showFavorite);
            }
        }
    }

    /**
     * Opens the system insert-or-edit contact screen prefilled with this contact's number. The
     * extra asks the contacts app to finish once saving completes so control returns here.
     */
    private void openContactInsert() {
        Intent contactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        contactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        contactIntent.putExtra("finishActivityOnSaveCompleted", true);
        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, _contactHistoryPresenter.getPhoneNumber());
        contactInsertLauncher.launch(contactIntent);
    }

    /**
     * Uses the Storage Access Framework picker for any openable type; the chosen URI comes back
     * through documentPickerLauncher.
     */
    private void pickDocument() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        documentPickerLauncher.launch(intent);
    }

    /**
     * Builds a file name from the localised date-time, with '/' replaced by '-' so the timestamp
     * cannot introduce path separators, inside a "files/" subdirectory of filesDir. That location
     * must be covered by the FileProvider authority. The URI is stored in photoUri and passed as
     * EXTRA_OUTPUT so the camera writes straight into app storage.
     */
    private void openCameraCapture() {
        boolean result = false;
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                DateFormat dateformat = DateFormat.getDateTimeInstance();
                String timestamp = dateformat.format(new Date()).replace('/', '-');
                outputFileName = "IMG_" + timestamp + ".jpg";
                File photoFolder = new File(this.getFilesDir(), "files/");
                if (!photoFolder.exists()) {
                    photoFolder.mkdirs();
                }
                File cameraImage = new File(photoFolder, outputFileName);
                photoUri = FileProvider.getUriForFile(this, FileTypes.getLogFileAuthority(), cameraImage);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                imageCaptureLauncher.launch(takePictureIntent);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // result only becomes true after a successful launch, so the error toast covers both
            // "no camera app" and any exception.
            if (!result) {
                // If no camera activity could be launched then inform the user
                Toast.makeText(this,
                        this.getString(R.string.FILE_OPEN_CAMERA_ERROR),
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Applies one visibility to the panel container and to each of the individual attach, photo,
     * voice and location controls together, keeping them consistent.
     */
    public final void setToolsPanelVisibility(int visibility) {
        this.findViewById(R.id.tools_panel).setVisibility(visibility);
        this.findViewById(R.id.contact_history_chat_attach_file).setVisibility(visibility);
        this.findViewById(R.id.contact_history_chat_attach_file_new_seperator).setVisibility(visibility);
        this.findViewById(R.id.contact_history_chat_take_photo_new).setVisibility(visibility);
        this.findViewById(R.id.contact_history_chat_take_photo_new_seperator).setVisibility(visibility);
        this.findViewById(R.id.contact_history_chat_record_voice).setVisibility(visibility);
        this.findViewById(R.id.contact_history_geolocation).setVisibility(visibility);
    }

    /**
     * Negative positions mean no match and are ignored. Otherwise it scrolls to the match and
     * shows a counter built from the match count and the current index. With 5 matches and index 0
     * the arguments are 5 and 5; with index 4 they are 1 and 5. The up arrow is enabled when the
     * index is above 0, and the down arrow when it is below the last match. Any exception is
     * swallowed.
     */
    private void updateSearchResult(int position) {
        if (position >= 0) {
            try {
                recyclerView.scrollToPosition(position);
                int occurrences = ContactHistoryAdapter.matchPositions.size();
                int currentPosition = _contactHistoryAdapter.getCurrentMatchIndex();
                TextView searchTextOccurenceTxv = findViewById(R.id.searchTextOccurenceTxv);
                searchTextOccurenceTxv.setText(getString(R.string.RESULTS_FOUND, occurrences-currentPosition, occurrences));
                if (occurrences > 0) {
                    boolean enableUpArrow = currentPosition > 0;
                    boolean enableDownArrow = currentPosition < occurrences-1;
                    findViewById(R.id.arrow_up_previous_occurrence_imgView).setEnabled(enableUpArrow);
                    findViewById(R.id.arrow_down_next_occurrence_imgView).setEnabled(enableDownArrow);
                }
            } catch (Exception e) {
                // Nothing to do.
            }
        }
    }

    /**
     * Loads the attachment's transfer row by UUID. fileStatus stays -1 and the MIME type stays
     * empty when there is no row or reading fails. The view is disabled while the click is handled
     * and re-enabled once the synchronous part returns.
     */
    public final void onAttachmentClick(View v, HistoryEntry _entry, int clickAction) {
        MessageEntry messageEntry = (MessageEntry) _entry;
        int fileStatus = -1;
        Cursor transferRecord = null;
        String strMimeType = "";
        String fileName = null, localFilePath = null;
        byte[] attNonce = null;
        byte[] senderPubKey = null;
        try {
            transferRecord = TransferDatabase.getInstance().queryByKey(messageEntry.getAttUuid());
            if (transferRecord.moveToFirst()) {
                fileStatus = transferRecord.getInt(transferRecord.getColumnIndexOrThrow("file_status"));
                strMimeType = transferRecord.getString(transferRecord.getColumnIndexOrThrow("mime_type"));
                fileName = transferRecord.getString(transferRecord.getColumnIndexOrThrow("display_name"));
                localFilePath = transferRecord.getString(transferRecord.getColumnIndexOrThrow("downloaded_file_path"));
                String nonceStr = transferRecord.getString(transferRecord.getColumnIndexOrThrow("nonce"));
                // The nonce and sender key are stored Base64 without line wrapping and are only
                // needed by the decrypt branch below.
                attNonce = Base64.decode(nonceStr, Base64.NO_WRAP);
                String senderPubKeyStr = transferRecord.getString(transferRecord.getColumnIndexOrThrow("sender_key"));
                senderPubKey = Base64.decode(senderPubKeyStr, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (transferRecord != null && !transferRecord.isClosed()) {
                transferRecord.close();
            }
        } finally {
            if (transferRecord != null && !transferRecord.isClosed()) {
                transferRecord.close();
            }
        }
        // A null MIME column would break the startsWith calls in openAttachment, so it becomes an
        // empty string, which falls to the generic chooser.
        if (strMimeType == null) {
            strMimeType = "";
        }
        Uri fileUri = TextUtils.isEmpty(localFilePath) ? null : Uri.parse(localFilePath);
        // Action 1 works on the thumbnail or preview. Statuses -1, 0 and 1 show an error, 2
        // toggles the thumbnail task after cancelling the others, and 3 opens the file. Any other
        // status does nothing.
        if (clickAction == 1) {
            v.setEnabled(false);
            switch (fileStatus) {
                case -1:
                case 0:
                case 1:
                    Toast.makeText(this, this.getString(R.string.FILE_STATUS_ERROR), Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    AttachmentManager.getInstance().cancelOtherThumbTasks(((MessageEntry) _entry).getAttUuid());
                    if (!AttachmentManager.getInstance().isThumbLoading(((MessageEntry) _entry).getAttUuid())) {
                        AttachmentManager.getInstance().startThumbTask(((MessageEntry) _entry).getAttUuid());
                    } else {
                        AttachmentManager.getInstance().cancelThumbTask(((MessageEntry) _entry).getAttUuid());
                    }
                    break;
                case 3:
                    openAttachment(fileUri, messageEntry.getAttUuid(), strMimeType, fileName);
                    break;
            }
            v.setEnabled(true);
        } else if (clickAction == 2) {
            v.setEnabled(false);
            switch (fileStatus) {
                case 6:
                    new DecryptFileTask(this, messageEntry.getAttUuid(), attNonce, senderPubKey, -1L).execute();
                    break;
                case 7:
                    openAttachment(fileUri, messageEntry.getAttUuid(), strMimeType, fileName);
                    break;
                default:
                    AttachmentManager.getInstance().cancelOtherTasks(messageEntry.getAttUuid());
                    AttachmentManager attachmentManager = AttachmentManager.getInstance();
                    FileDownloadTask task = attachmentManager.uploadTasks.get(messageEntry.getAttUuid());
                    if (task != null && task.isDownloading()) {
                        AttachmentManager.getInstance().cancelTask(messageEntry.getAttUuid());
                    } else if (!app.storage.PinManager.getInstance().hasPin()) {
                        PinDialogs.showCantDownloadDialog(this);
                    } else {
                        AttachmentManager.getInstance().startDownloadTask(messageEntry.getAttUuid(),
                                messageEntry.getPhoneNumber(), -1L);
                    }
                    break;
            }
            v.setEnabled(true);
        }
    }

    /**
     * May be called off the UI thread, so the adapter update is posted to the RecyclerView's
     * handler. When the view is not attached the handler is null and the update is dropped.
     */
    @Override
    public final void onItemAction(int actionId, String messageId) {
        if (recyclerView.getHandler() != null) {
            recyclerView.getHandler().post(() -> _contactHistoryAdapter.updateStatusByRemoteId(actionId, messageId));
        }
    }

    /**
     * Clearing the recycled pool forces fresh view holders before the entry with this id is
     * removed on the UI thread. Unlike onItemAction, the handler is not null-checked here.
     */
    @Override
    public final void onTimeSelected(long uniqueId) {
        recyclerView.getRecycledViewPool().clear();
        recyclerView.getHandler().post(() -> selectItem(this, uniqueId));
    }

    /**
     * Replaces the displayed history in place. Message processing runs on a copy of the entries,
     * so the background task does not see the shared list being cleared later. Call entries are
     * marked seen, and both steps happen only with no PIN set or the PIN unlocked. After notifying
     * the adapter, the empty view is toggled and the list is scrolled.
     */
    @Override
    @SuppressLint("NotifyDataSetChanged")
    public final void showMessages(ArrayList entries) {
        int size = entries.size();
        recyclerView.getRecycledViewPool().clear();
        _messageEntryList.clear();
        int position = 0;
        if (_contactHistoryPresenter.getHistoryType() == HistoryKind.MESSAGE_HISTORY &&
                (!PinManager.getInstance().isPinSet() || PinManager.getInstance().isUnlocked())) {
            ContactHistoryPresenter presenter = _contactHistoryPresenter;
            ArrayList entriesCopy = new ArrayList<>(entries);
            new ContactHistoryPresenter.ProcessMessagesTask(entriesCopy, presenter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (_contactHistoryPresenter.getHistoryType() == HistoryKind.CALL_HISTORY &&
                (!PinManager.getInstance().isPinSet() || PinManager.getInstance().isUnlocked())) {
            _contactHistoryPresenter.markCallsSeen(entries);
        }
        _messageEntryList.addAll(entries);
        _contactHistoryAdapter.notifyDataSetChanged();
        toggleEmptyView(size > 0);
        if (size > 0) {
            // When the intent carries a "UUID" extra, that message is marked for highlighting and
            // the list scrolls to each entry whose UUID matches. The loop does not stop at a
            // match, so with duplicates the last one wins. This path casts every entry to
            // MessageEntry.
            if (getIntent() != null && getIntent().hasExtra("UUID")) {
                String messageUuid = getIntent().getStringExtra("UUID");
                _contactHistoryAdapter.setPendingHighlightId(messageUuid);
                for (HistoryEntry entry : _messageEntryList) {
                    if (((MessageEntry) entry).getUuid().equals(messageUuid)) {
                        recyclerView.scrollToPosition(position);
                    }
                    position++;
                }
            } else {
                recyclerView.scrollToPosition(entries.size() - 1);
            }
        }
        EditText searchText = findViewById(R.id.search_src_text);
        // An active search query is re-applied so that newly loaded entries are filtered the same
        // way as before.
        if (searchText != null && !TextUtils.isEmpty(searchText.getText())) {
            _contactHistoryAdapter.getFilter().filter(searchText.getText());
        }
    }

    @Override
    public final void onFileReady(Uri receivedFileUri, String fileName, long fileSize, String mimeType, Bitmap thumbnail) {
        AttachmentManager.getInstance().showPreview(this, receivedFileUri, _contactHistoryPresenter.getPhoneNumber(), fileSize, fileName, thumbnail,
                -1L);
    }

    @Override
    public final void onTaskCancelled() { }

    /**
     * Cache events arrive for every contact; only entries belonging to this contact are forwarded,
     * and always on the UI thread.
     */
    @Override
    public final void onEntryAdded(HistoryEntry _entry) {
        if (_contactHistoryPresenter.isFromContact(_entry)) {
            recyclerView.getHandler().post(() -> onItemAdded(this, _entry));
        }
    }

    @Override
    protected final int getLayoutId() {
        return ThemeUtils.isModernTheme() ? R.layout.activity_new_contact_history_modern :
                R.layout.activity_new_contact_history_original;
    }

    /**
     * The presenter is attached before loadFromIntent because init needs it. FLAG_SECURE keeps the
     * window out of screenshots and the recents thumbnail. The adapter, the key provider and the
     * tracker are all built on the same _messageEntryList.
     */
    @Override
    protected final void onInit(Bundle savedInstanceState) {
        _contactHistoryPresenter = new ContactHistoryPresenter();
        _contactHistoryPresenter.attachView(this);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Intent contactHistoryIntent = this.getIntent();
        loadFromIntent(contactHistoryIntent);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        _messageEntryList = new ArrayList<>();
        int previewMenuItemId = ThemeUtils.resolveAttribute(this, R.attr.contact_history_single_row);
        _contactHistoryAdapter = new ContactHistoryAdapter(this, previewMenuItemId, _messageEntryList);
        _contactHistoryAdapter.setContactCallbacks(this);
        recyclerView = findViewById(R.id.contact_history_recycle_view);
        getApplicationContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setAdapter(_contactHistoryAdapter);

        // Turning off change animations makes notifyItemChanged rebind rows in place instead of
        // cross-fading them.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            itemAnimator.endAnimations();
        }

        recyclerView.addOnScrollListener(new HistoryScrollListener(this));
        recyclerView.addOnLayoutChangeListener(new ScrollOnLayoutChangeListener(this));

        // Selection tracker
        keyProvider = new MessageListAdapter(_messageEntryList);
        // The selection tracker uses long keys from the key provider and a custom tap detector.
        // Its observer keeps the action mode and its menu in step with the selection.
        tracker = new SelectionTracker.Builder<>(
                        "my-selection-id",
                        recyclerView,
                        keyProvider,
                        new RecyclerTapDetector(recyclerView),
                        StorageStrategy.createLongStorage())
                .build();

        tracker.addObserver(new ContactActionModeUpdater(this));

        if (tracker != null) {
            _contactHistoryAdapter.setSelectionHandler(tracker);
        }

        TextView taggedMessageBody = this.findViewById(R.id.tagged_message_body);
        TextView taggedMessageSubject = this.findViewById(R.id.tagged_message_contact_name);
        taggedMessageBody.setText("");

        SipSettingsHelper sipSettingsHelper = AppPreferences.getInstance().getSettingsManager().getSipSettings();
        TextView emptyView = this.findViewById(R.id.contact_history_empty_view);
        boolean isCallLogEnabled = sipSettingsHelper.isHistoryLogEnabled();
        boolean isMessagingEnabled = SipSettingsHelper.isMessagingEnabled();
        // The empty-view text depends on which of call log and messaging are enabled; with both
        // off the layout's own text stays. With both enabled the soft-input mode is replaced by
        // ADJUST_RESIZE, which overrides the ALWAYS_HIDDEN mode set above, since setSoftInputMode
        // sets the whole value.
        if (isCallLogEnabled && isMessagingEnabled) {
            emptyView.setText(R.string.DROID_EVENT_LOG_EMPTY_MESSAGE);
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else if (isCallLogEnabled && !isMessagingEnabled) {
            emptyView.setText(R.string.DROID_CALL_LOG_EMPTY_MESSAGE);
        } else if (!isCallLogEnabled && isMessagingEnabled) {
            emptyView.setText(R.string.DROID_HISTORY_LOG_DISABLED_EMPTY_MESSAGE);
        }

        unreadCount = 0;
        ConstraintLayout unreadSplash = findViewById(R.id.clayout_unread_msg);
        unreadSplash.setVisibility(View.GONE);

        // Clicking the unread badge is handled by a listener bound to this activity with action 0.
        unreadSplash.setOnClickListener(new ContactHistoryClickListener(this, 0));

        ImageView sendMessageButton = this.findViewById(R.id.send_message_button);
        sendMessageButton.setOnClickListener(v -> sendTextMessage(this, taggedMessageBody, taggedMessageSubject));

        View closeTaggedMessageContainer = findViewById(R.id.close_tagged_message_box_imgv);
        closeTaggedMessageContainer.setOnClickListener(new ClickDispatcher2(8, this, taggedMessageBody));

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Enabling Up navigation
            actionBar.setHomeButtonEnabled(true);
            // Platform action bar, separate from the support toolbar set above; it is only
            // configured when present.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Swipe-to-reply support: the callback draws the themed forward icon while a row is
        // swiped.
        Drawable replyBitmapDrawable = ContextCompat.getDrawable(getApplicationContext(), ThemeUtils.resolveAttribute(this, R.attr.action_forward));
        TaggedMessageSwipeCallback simpleCallbackLeft = new TaggedMessageSwipeCallback(this, replyBitmapDrawable);
        androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper = new androidx.recyclerview.widget.ItemTouchHelper(simpleCallbackLeft);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restored before super so the camera file name is available again once restoration
        // completes.
        if (savedInstanceState != null) {
            outputFileName = savedInstanceState.getString("OUTPUT_FILE_URI_EXTRA");
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public final boolean shouldResetIdleTimer() {
        return true;
    }

    /**
     * Only delegates; results from this screen's own launches arrive through the registered
     * launchers instead.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        _contactHistoryPresenter.prepareOptionsMenu(menu);
        return true;
    }

    /**
     * The tools-panel button appears only when attachments are enabled in SIP settings, the screen
     * is not call history, and attachments are not restricted. The individual tool buttons get
     * their listeners either way.
     */
    @Override
    public final void setContactInfo(HistoryKind _historyType) {
        ImageView openToolsPanelImage = findViewById(R.id.open_tools_panel);

        if(AppPreferences.getInstance().getSettingsManager().getSipSettings().isAttachmentEnabled()
                && _historyType != HistoryKind.CALL_HISTORY
                && !settingsHelper.isAttachmentRestricted()) {
            openToolsPanelImage.setVisibility(View.VISIBLE);
            openToolsPanelImage.setOnClickListener(new ActionClickListener(6, this, openToolsPanelImage));
        } else {
            openToolsPanelImage.setVisibility(View.GONE);
        }

        findViewById(R.id.contact_history_chat_record_voice).setOnClickListener(new RecordAudioClickListener(this));
        findViewById(R.id.contact_history_geolocation).setOnClickListener(new ActivityClickListener(this, 9));
        findViewById(R.id.contact_history_chat_attach_file).setOnClickListener(new VirtualKeyboardClickListener(this, 0));
        findViewById(R.id.contact_history_chat_take_photo_new).setOnClickListener(new app.contacthistory.ContactHistoryClickListener(this, 0));
        findViewById(R.id.contact_history_record_video).setOnClickListener(new NavigationClickListener(this, 4));
    }

    @Override
    public final void showStatus(String contactName, int numberType, String number, int contactId) {
        // Set the contact name and number in the UI
        TextView contactNameTextView = findViewById(R.id.txv_contact_name);
        // With no contact name the number is shown as the title.
        boolean isContactNameNull = TextUtils.isEmpty(contactName);
        String contact = isContactNameNull ? number : contactName;
        contactNameTextView.setText(contact);

        TextView contactTypeAndPhoneNumber = findViewById(R.id.contact_history_contact_number);
        ImageView addToContactImageView = findViewById(R.id.contact_history_add_contact);
        // Three cases. With the remote address book, only the number is shown, and only when a
        // name is shown above it. An unknown contact (id -1, with the name empty or equal to the
        // number ignoring case, e.g. "555" for number "555") gets the add-to-contacts label and
        // button. Otherwise the phone type label and number are shown, for example "Mobile: 555".
        if (hideContactNumber) {
            contactTypeAndPhoneNumber.setText(number);
            contactTypeAndPhoneNumber.setVisibility(isContactNameNull ? View.INVISIBLE : View.VISIBLE);
            addToContactImageView.setVisibility(View.GONE);
        } else if(contactId == -1 && (isContactNameNull || contactName.equalsIgnoreCase(number))) {
            contactTypeAndPhoneNumber.setVisibility(View.VISIBLE);
            contactTypeAndPhoneNumber.setText(R.string.ADD_TO_CONTACT_LIST_LABEL);
            addToContactImageView.setVisibility(View.VISIBLE);
            addToContactImageView.setOnClickListener(new ContactHistoryClickListener(this, 1));
        } else {
            contactTypeAndPhoneNumber.setText(getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(numberType)).concat(": ").concat(number));
            contactTypeAndPhoneNumber.setVisibility(View.VISIBLE);
            addToContactImageView.setVisibility(View.GONE);
        }
        contactNameTextView.invalidate();
        contactTypeAndPhoneNumber.invalidate();
    }

    /**
     * Back first closes the virtual keyboard if it is showing. Otherwise it navigates up when
     * other activities sit below, or, as the task root, starts MainActivity on tab index 3 and
     * finishes.
     */
    @Override
    public final void onBackPressed() {
        if (findViewById(R.id.include_virtual_keyboard_layout).isShown()) {
            findViewById(R.id.include_virtual_keyboard_layout).setVisibility(View.GONE);
        } else if (!isTaskRoot()) {
            androidx.core.app.NavUtils.navigateUpFromSameTask(this);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("TAB_INDEX", 3);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The edition string picks the menu: "Professional" and "ProfessionalDemo" (ignoring case)
        // get their own menu resource.
        String applicationType = AppInfo.getInstance().getEdition();
        if ((applicationType.equalsIgnoreCase("Professional")) || (applicationType.equalsIgnoreCase("ProfessionalDemo"))) {
            menuInflater.inflate(R.menu.contact_history_professional, menu);
        } else {
            menuInflater.inflate(R.menu.contact_history, menu);
        }

        // Search exists only for message history. Text colours follow the theme, the arrows step
        // through matches, and the attach-state listener controls the occurrence counter layout.
        if (_contactHistoryPresenter.getHistoryType() == HistoryKind.MESSAGE_HISTORY) {
            SearchView searchView = (SearchView) menu.findItem(R.id.search_text_item_menu).getActionView();
            EditText searchText = searchView.findViewById(R.id.search_src_text);

            if(ThemeUtils.isModernTheme()) {
                searchText.setHintTextColor(getResources().getColor(R.color.text_color_background));
                searchText.setTextColor(getResources().getColor(R.color.text_color_background));
            } else {
                // Set the hint color
                searchText.setHintTextColor(getResources().getColor(R.color.brand_white));
                // Set the input text color
                searchText.setTextColor(getResources().getColor(R.color.brand_white));
            }

            ImageView upArrow = findViewById(R.id.arrow_up_previous_occurrence_imgView);
            ImageView downArrow = findViewById(R.id.arrow_down_next_occurrence_imgView);

            // set the listener to downArrow
            downArrow.setOnClickListener(new KeyboardModeClickListener(this, 1));

            // set the listener to upArrow
            upArrow.setOnClickListener(new DialogClickListener(this, 7));

            SearchQueryListener searchListener = new SearchQueryListener(this);
            ConstraintLayout searchTextLayout = findViewById(R.id.searchTextOccurence_clayout);
            searchView.setOnQueryTextListener(searchListener);
            searchView.addOnAttachStateChangeListener(new AttachStateListener(this, searchTextLayout));
            searchView.setIconifiedByDefault(true);
        }

        return true;
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        // Leaving multi-selection first closes the action mode, clears the selection and drops
        // recycled views so no stale selection state survives the switch to another contact.
        if (actionMode != null) {
            actionMode.finish();
            if (tracker != null) {
                tracker.clearSelection();
            }
            if (recyclerView != null) {
                recyclerView.getRecycledViewPool().clear();
            }
        }
        // Clears the shared list and all per-contact UI state before the new intent's contact is
        // loaded into the presenter.
        if (_messageEntryList != null) {
            _messageEntryList.clear();
        }
        if (_contactHistoryAdapter != null) {
            _contactHistoryAdapter.notifyDataSetChanged();
        }
        unreadCount = 0;
        TextView taggedMessageBody = this.findViewById(R.id.tagged_message_body);
        taggedMessageBody.setText("");
        View unreadSplash = findViewById(R.id.clayout_unread_msg);
        unreadSplash.setVisibility(View.GONE);

        loadFromIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public final boolean onOptionsItemSelected(MenuItem item) {
        final CallOptions callOption = CallOptions.CALL;
        // Both call items clear the contacts cache and require call permissions first. The plain
        // call uses a multilevel call on the "Enterprise" edition, while the three-way item always
        // uses a normal call.
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        case R.id.contact_history_menu_call:
            ContactsRepository.getInstance().clearCache();
            if (ensureCallPermissions()) {
                if (AppInfo.getInstance().getEdition().equals("Enterprise")) {
                    _contactHistoryPresenter.callContact(CallOptions.MULTILEVEL_CALL, this);
                } else {
                    _contactHistoryPresenter.callContact(callOption, this);
                }
            }
            return true;
        case R.id.contact_history_menu_call_3way:
            ContactsRepository.getInstance().clearCache();
            if (ensureCallPermissions()) {
                _contactHistoryPresenter.callContact(callOption, this);
            }
            return true;

        case R.id.contact_history_menu_attachment_history:
            Intent intent = new Intent(this, MediaListActivity.class);
            String phoneNumber = _contactHistoryPresenter.getPhoneNumber();
            // The number is formatted before being passed to the media list screen.
            phoneNumber = PhoneNumberFormatter.format(phoneNumber);
            intent.putExtra("CONTACT_PHONE_NUMBER_INTENT_EXTRA", phoneNumber);
            startActivity(intent);
            return true;
        case R.id.contact_history_menu_send_message:
            _contactHistoryPresenter.openMessageHistory(this);
            return true;

        case R.id.contact_history_menu_delete:
            // If any loaded entry is a favourite, a warning dialog is shown first; otherwise the
            // regular delete confirmation opens directly.
            boolean isFoundAny = false;
            // -- check if we have favorite messages
            if(_messageEntryList != null) {
                for (HistoryEntry his : _messageEntryList) {
                    if (his.isFavorite()) {
                        isFoundAny = true;
                        break;
                    }
                }
            }

            if(isFoundAny){
                PinDialogs.showConfirmDialog(this, getString(R.string.QTN_WARNING_TITLE), getString(R.string.FAVORITE_MESSAGES_DELETE_HISTORY_ALERT), new ContactHistoryResultListener(this));
            } else {
                showDeleteConfirmation();
            }
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0) {
            // An empty grantResults means the request was cancelled, so the switch is skipped.
            // Only the first result is checked, and each code maps back to the action that asked
            // for it.
            switch (requestCode) {
                case 100:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        openContactInsert();
                    } else {
                        Toast.makeText(ContactHistoryActivity.this, getString(R.string.FEATURE_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 440:
                    // MEMORY ACCESS
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        pickDocument();
                    } else {
                        Toast.makeText(ContactHistoryActivity.this, getString(R.string.FEATURE_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 443:
                    // CAMERA
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        openCameraCapture();
                    } else {
                        Toast.makeText(ContactHistoryActivity.this, getString(R.string.FEATURE_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 451:
                    // video CAMERA
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                            videoCaptureLauncher.launch(takeVideoIntent);
                        }
                    } else {
                        Toast.makeText(ContactHistoryActivity.this, getString(R.string.FEATURE_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 453:
                    // LOCATION
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        sendLocation();
                    } else {
                        Toast.makeText(ContactHistoryActivity.this, getString(R.string.FEATURE_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                    break;

                // Code 601 continues voice recording for this contact's number once audio
                // permission is granted.
                case 601:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        ActivationHelper.startAudioRecording(ContactHistoryActivity.this, _contactHistoryPresenter.getPhoneNumber());
                    } else {
                        Toast.makeText(ContactHistoryActivity.this, getString(R.string.FEATURE_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected final void onPause() {
        // Undoes the registrations made in onResume so that no cache, contact or URL events reach
        // a paused screen, then clears the presenter's loaded history.
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(pauseUploadReceiver);

        HistoryCache.getInstance().removeListener(this);
        ContactsRepository.getInstance().removeListener(this);
        UrlClickMethod.getInstance().removeListener(this._contactHistoryAdapter);
        isResumed = false;
        _contactHistoryPresenter.clearContactHistory();
    }

    @Override
    protected final void onResume() {
        // Registers the receiver and listeners that onPause removes, then reads the keyboard
        // preference. In virtual mode the scrollable text view is used and the EditText is hidden;
        // otherwise the reverse.
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(this.pauseUploadReceiver, new IntentFilter("PAUSE_UPLOAD_INTENT_FILTER"));

        ContactsRepository.getInstance().addListener(this);
        HistoryCache.getInstance().addListener(this);
        UrlClickMethod.getInstance().addListener(this._contactHistoryAdapter);
        this.virtualKeyboardEnabled = AppPreferences.getInstance().getBoolean("ApplicationSettings.virtualKeyboardEnabled", false);

        HistoryKind historyKind = _contactHistoryPresenter.getHistoryType();
        TextView contactHistoryChatTextView;
        if (this.virtualKeyboardEnabled) {
            contactHistoryChatTextView = this.findViewById(R.id.contact_history_chat_text_view);
            contactHistoryChatTextView.setMovementMethod(new ScrollingMovementMethod());
            this.findViewById(R.id.contact_history_chat_edit_text).setVisibility(View.GONE);
            contactHistoryChatTextView.setOnClickListener(new VirtualKeyboardClickListener(this, 1));
        } else {
            contactHistoryChatTextView = this.findViewById(R.id.contact_history_chat_edit_text);
            this.findViewById(R.id.contact_history_chat_text_view).setVisibility(View.GONE);

        }

        contactHistoryChatTextView.setVisibility(View.VISIBLE);
        // Input is capped at 1000 characters, and a watcher is attached to the chosen view.
        contactHistoryChatTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        contactHistoryChatTextView.addTextChangedListener(new CacheResetWatcher());

        if (historyKind == HistoryKind.CALL_HISTORY) {
            this.findViewById(R.id.contact_history_message_history_layout).setVisibility(View.GONE);
        }

        ImageView sendMessageButton = findViewById(R.id.send_message_button);
        // The send button's icon reflects the key lookup for this number. A found key selects
        // index 1, a connection failure index 0 and a revoked key index 2. A PIN or timeout
        // exception leaves the icon unchanged. The modern theme sets a background, the original
        // theme an image.
        if (ThemeUtils.isModernTheme()) {
            // show modern icon on send message button
            int icons[] = ResourceIds.NOTIFY_ICONS;
            int icon;
            String number = _contactHistoryPresenter.getPhoneNumber();
            try {
                KeyManager2.getInstance().findKey(number);
                icon = 1;
                sendMessageButton.setBackgroundResource(0);
                sendMessageButton.setBackgroundResource(icons[icon]);
            } catch (PinException | KeyServerTimeoutException ignored) {
            } catch (KeyServerConnectionException e) {
                icon = 0;
                sendMessageButton.setBackgroundResource(icons[icon]);
            } catch (RevokedKeyException e) {
                icon = 2;
                sendMessageButton.setBackgroundResource(icons[icon]);
            }

        } else {
            // show original icon on send message button
            int icons[] = ResourceIds.ALERT_ICONS;
            int icon;
            String number = _contactHistoryPresenter.getPhoneNumber();
            try {
                KeyManager2.getInstance().findKey(number);
                icon = 1;
                sendMessageButton.setImageResource(icons[icon]);
            } catch (PinException | KeyServerTimeoutException ignored) {
            } catch (KeyServerConnectionException e) {
                icon = 0;
                sendMessageButton.setImageResource(icons[icon]);
            } catch (RevokedKeyException e) {
                icon = 2;
                sendMessageButton.setImageResource(icons[icon]);
            }
        }

        // Status and history are requested only after the input views are configured.
        _contactHistoryPresenter.updateStatus();
        _contactHistoryPresenter.loadHistory();

        // Listeners are bound to all nine keyboard rows, and the keyboard starts hidden until the
        // text view is tapped.
        if (this.virtualKeyboardEnabled) {
            LinearLayout keyboardLayout = findViewById(R.id.include_virtual_keyboard_layout);
            bindKeyboardListeners((ViewGroup)keyboardLayout.findViewById(R.id.ll_1));
            bindKeyboardListeners((ViewGroup)keyboardLayout.findViewById(R.id.ll_2));
            bindKeyboardListeners((ViewGroup)keyboardLayout.findViewById(R.id.ll_3));
            bindKeyboardListeners((ViewGroup)keyboardLayout.findViewById(R.id.ll_4));
            bindKeyboardListeners((ViewGroup)keyboardLayout.findViewById(R.id.ll_5));
            bindKeyboardListeners((ViewGroup)keyboardLayout.findViewById(R.id.ll_6));
            bindKeyboardListeners((ViewGroup)keyboardLayout.findViewById(R.id.ll_7));
            bindKeyboardListeners((ViewGroup)keyboardLayout.findViewById(R.id.ll_8));
            bindKeyboardListeners((ViewGroup)keyboardLayout.findViewById(R.id.ll_9));
            keyboardLayout.setVisibility(View.GONE);
        }
        isResumed = true;
        _contactHistoryPresenter.requestKey();
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        if (outputFileName != null) {
            // Only a non-null camera file name is saved; onRestoreInstanceState reads the same
            // key.
            outState.putString("OUTPUT_FILE_URI_EXTRA", outputFileName);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected final void onStop() {
        // Playback and recording are stopped once the screen is no longer visible.
        FileOpener.release(this);
        ActivationHelper.stopAudioRecording(this);
        super.onStop();
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        _contactHistoryPresenter.detachView();
    }

    /**
     * Only selected plain messages are changed: those with the
     * "application/vnd.privatewave.plain_message" MIME type, a non-empty body and a status other
     * than 8 or 9. Each change refreshes its row immediately, and the batch is saved to the
     * history cache on a background thread.
     */
    public final void setFavoriteForPlainMessages(boolean isFavorite) {
        if (tracker != null) {
            ArrayList<HistoryEntry> messages = new ArrayList<>();
            for (Object messageEntry : tracker.getSelection()) {
                HistoryEntry entry = (HistoryEntry) messageEntry;
                int transferStatus = ((MessageEntry) messageEntry).getStatus();
                MessageEntry msg = (MessageEntry) entry;

                if (msg.getMimeType().equals("application/vnd.privatewave.plain_message")) {
                    if (!TextUtils.isEmpty(msg.getBody()) && (transferStatus != 9) && (transferStatus != 8)) {
                        entry.setFavorite(isFavorite);
                        messages.add(entry);
                        _contactHistoryAdapter.notifyItemChanged(keyProvider.getPosition(entry));
                    }
                }
            }
            AppThreads.getInstance().execute(() -> HistoryCache.getInstance().updateSyncedEntries(messages));
        }
    }

    public final void showDeleteMessagesDialog(ArrayList messages, boolean all) {
        if(_contactHistoryPresenter.getHistoryType() == HistoryKind.MESSAGE_HISTORY) {
            final AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.AlertDialogStyle1);

            if(all) {
                // Two choices map to indices 0 and 1 in the click listener.
                String[] stringArray = {getString(R.string.MESSAGE_DELETE_FOR_YOU), getString(R.string.MESSAGE_DELETE_FOR_EVERYONE)};
                // allow select among "delete for you" or "delete for everyone"
                b.setItems(stringArray, new RemoveContactConfirmListener(2, this, messages));
                b.show();
            } else {
                // A single choice: index 0 is the only possible click.
                String [] stringArray = { getString(R.string.MESSAGE_DELETE_FOR_YOU) };
                // allow select only "delete for you"
                b.setItems(stringArray, new DeleteMessagesClickListener(this, messages));
                b.show();
            }
        } else {
            // Call-history entries are deleted directly without a dialog, and the action mode is
            // closed.
            _contactHistoryPresenter.deleteEntries(messages);
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    public final String getPhoneNumber() {
        // Returns an empty string rather than null when the presenter or its number is missing.
        if (this._contactHistoryPresenter != null && !TextUtils.isEmpty(this._contactHistoryPresenter.getPhoneNumber())) {
            return this._contactHistoryPresenter.getPhoneNumber();
        }
        return "";
    }

    @Override
    public final void onContactsChanged() {
        _contactHistoryPresenter.loadHistory();
    }

    /**
     * True when the last visible row is the last item. On an empty list the layout manager returns
     * -1 and the count minus one is also -1, so an empty list counts as at the bottom.
     */
    final boolean isAtBottom() {
        ContactHistoryActivity contactHistoryActivity = this;
        boolean bAutoScroll = false;
        LinearLayoutManager layoutManager = (LinearLayoutManager) contactHistoryActivity.recyclerView.getLayoutManager();
        if (layoutManager != null) {
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            if (lastVisibleItem >= contactHistoryActivity._contactHistoryAdapter.getItemCount() -1) {
                bAutoScroll = true;
            }
        }
        return bAutoScroll;
    }

    @Override
    public final void onHistoryChanged() {
        _contactHistoryPresenter.loadHistory();
    }

    /**
     * Empties the shared list, notifies the adapter and shows the empty view.
     */
    @Override
    public final void clearChat() {
        _messageEntryList.clear();
        _contactHistoryAdapter.notifyDataSetChanged();
        toggleEmptyView(false);
    }

    public static void showDeleteDialog(ContactHistoryActivity contactHistoryActivity) {
        contactHistoryActivity.showDeleteConfirmation();
    }

    /**
     * Only the counter is reset; the badge's visibility is left as is.
     */
    static void resetUnreadCount(ContactHistoryActivity contactHistoryActivity) {
        contactHistoryActivity.unreadCount = 0;
    }

    public final boolean isActivityResumed() {
        return this.isResumed;
    }

    @Override
    public final void onContactsUpdated(ContactUpdate state) { }

    /**
     * Long-click state changes are applied by the adapter on the UI thread.
     */
    @Override
    public final void onItemLongClick(int actionId, String messageId) {
        recyclerView.getHandler().post(() -> _contactHistoryAdapter.updateMessageState(actionId, messageId));
    }

    @Override
    public final void onContactChanged(ContactEntry event) { }

    @Override
    public final void onContactsLoaded() { }

    /**
     * Posts the content reset to the UI thread, where the adapter applies the new text and block
     * flag.
     */
    @Override
    public final void onTextChanged(String er, boolean block) {
        recyclerView.getHandler().post(() -> _contactHistoryAdapter.resetMessageContent(er, block));
    }

    public final void onContactsSyncCompleted() { }
}
