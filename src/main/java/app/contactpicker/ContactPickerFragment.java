/*
 * Presents a tabbed contact picker whose tabs, labels and icons depend on the action type and the
 * group-chat flag held by an activity-scoped ContactPickerViewModel. onViewCreated builds the
 * pager and registers the observers. When a contact is picked, the chosen number is returned to
 * the calling activity, a message history is opened, or the contact's detail screen is opened.
 * Group creation runs from a name dialog through validateGroupName to an allowed-users request,
 * and server events then drive error dialogs, the member selector or the new chat screen. Menu
 * callbacks depend on viewModel and pager, which onViewCreated assigns.
 */
package app.contactpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.ContactInfoActivity;
import com.garvirio.android.activity.ContactSelectorActivity_;
import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.android.contacts.PhoneNumberInfo;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.chat.menu.GroupResponseHandler;
import app.chat.menu.ItemClickListener;
import app.callback2.GroupChatManager;
import app.context.AppPreferences;
import app.contacts.ContactsRepository;
import app.core.ActionType;
import app.model.Token;
import app.core.DuplicateContactsChecker;
import app.core.ThemeUtils;
import app.crash.SipSettingsHelper;
import app.events.ServerEvent;
import app.info.AppInfo;
import app.license.LicenseManager;
import app.listeners.ClickDispatcher;
import app.listeners.ConfirmClickListener;
import app.listeners.SessionObserver;
import app.model.Conversation;
import phone.PhoneNumberFormatter;
import app.storage.GroupRepository;
import app.ui.listeners.SecurityResultCallback;
import app.ui.picker.ContactListFragment;
import app.ui.picker.ContactSelectFragment;
import app.ui.picker.GroupListFragment;
import app.ui.picker.NetworkAwareContactListFragment;
import app.viewmodel.ContactPickerViewModel;
import app.messaging.GroupViewModel;
import records.BasicRecord;
import records.KeyRecord;
import records.LevelRecord;
import records.PairRecord;
import records.Record;

/**
 * The static helpers take the fragment as a parameter so listener objects and lambdas can call
 * back into it. They read its private dialogs, mapper and view model directly.
 */
public class ContactPickerFragment extends Fragment implements ItemClickListener {

    public static final int INITIAL_STATE = 0;
    /**
     * Tab position of the contact selection list when group chat is enabled; see
     * PickerPagerAdapter.createFragment.
     */
    private static final int GROUP_CONTACT_LIST = 0;
    /**
     * Tab position of the group list when group chat is enabled.
     */
    private static final int GROUP_LIST = 1;
    /**
     * Request code for the system insert-contact screen, matched in onActivityResult to start the
     * duplicate check.
     */
    private static final int NEW_CONTACT_REQUEST_CODE = 111;
    /**
     * Built in the constructor with the fragment and the code 3, and attached to
     * viewModel.getGroupResult() in onViewCreated.
     */
    private final SecurityResultCallback groupResultObserver;
    /**
     * Obtained from requireActivity(), so every fragment in the same activity shares this
     * instance. It stays null until onViewCreated runs.
     */
    ContactPickerViewModel viewModel;
    /**
     * The SearchView's internal text field, assigned in onCreateOptionsMenu. It is null until the
     * menu is built, which is why groupListObserver checks it.
     */
    private EditText searchEditText;
    private ObjectMapper objectMapper;
    private ViewPager2 pager;
    /**
     * Holds the group-name dialog from the create-group menu item. validateGroupName dismisses it
     * after a request is sent, and handleServerResponse closes it if it is still showing.
     */
    private AlertDialog alertDialog;
    /**
     * Created only by the refresh menu item, so both dismiss helpers null-check it before use.
     */
    private ProgressDialog progressDialog;
    /**
     * Invalidating the options menu makes onPrepareOptionsMenu run again, so item visibility
     * follows the current selection.
     */
    private final Observer<Object> contactSelectedObserver = selected -> { if (getActivity() != null) getActivity().invalidateOptionsMenu(); };
    /**
     * Decides what to do with a picked contact by how many numbers it has. With none, the contacts
     * repository is refreshed. With exactly one, the action type picks the handler, for example
     * ADD_PARTICIPANT returns that number to the caller. With two or more, the detail screen opens
     * so the user can choose.
     */
    private final Observer<Record> contactListObserver = new Observer<Record>() {
        @Override
        public void onChanged(Record record) {
            ArrayList<PhoneNumberInfo> phoneNumberInfos = viewModel.getPhoneNumbers(record);
            if (phoneNumberInfos.size() == 0) {
                ContactsRepository.getInstance().refresh();
            } else if (phoneNumberInfos.size() == 1) {
                PhoneNumberInfo pi = phoneNumberInfos.get(0);
                if (viewModel.getActionType() == ActionType.ADD_PARTICIPANT) {
                    // The number is formatted here and again inside onPhoneNumberSelected before
                    // it is stored.
                    onPhoneNumberSelected(PhoneNumberFormatter.format(pi.number));
                } else if (viewModel.getActionType() == ActionType.TRANSFER_CALL) {
                    onTransferSelected(PhoneNumberFormatter.format(pi.number));
                } else if (viewModel.getActionType() == ActionType.COMPOSE_NEW_MESSAGE) {
                    onComposeSelected(record, pi);
                } else {
                    openContactDetail(ContactPickerFragment.this, record);
                }
            } else {
                openContactDetail(ContactPickerFragment.this, record);
            }
        }
    };
    /**
     * Attached to viewModel.getSession() in onViewCreated; the code 2 is passed through unchanged.
     */
    private SessionObserver sessionObserver = new SessionObserver(this, 2);
    /**
     * Receives group-chat request events and hands them to handleServerResponse.
     */
    private final Observer<ServerEvent> presenceObserver = event -> handleServerResponse(this, event);
    /**
     * Receives newly created groups from GroupRepository and hands them to handleGroupChatResult.
     */
    private final Observer<Conversation> connectionObserver = group -> handleGroupChatResult(this, group);
    /**
     * Receives contact events from GroupChatManager, casts each payload to Token, and passes it to
     * openGroupSelector.
     */
    private Observer<Object> routeObserver = token -> openGroupSelector(this, (Token) token);
    /**
     * A contacts repository update ends any refresh spinner. If the search box is empty, the
     * filters of tabs 0 and 1 are reset to "" so both lists show every entry again.
     */
    private Observer<ContactsRepository.ContactsUpdate> groupListObserver = new Observer<ContactsRepository.ContactsUpdate>() {
        @Override
        public void onChanged(ContactsRepository.ContactsUpdate result) {
            dismissLoadingDialog(ContactPickerFragment.this);
            if (searchEditText != null && TextUtils.isEmpty(searchEditText.getText())) {
                viewModel.setSearchFilter(0, "");
                viewModel.setSearchFilter(1, "");
            }
        }
    };


    /**
     * Assigns the final groupResultObserver. The other observers are field initializers and exist
     * before onViewCreated registers them.
     */
    public ContactPickerFragment() {
        AppPreferences.getInstance().getSettingsManager().getClass();
        this.groupResultObserver = new SecurityResultCallback(this, 3);

    }

    /**
     * Does nothing for a null result or a timestamp of -1. Attachments and participants are parsed
     * from their toString() JSON into string lists. If any attachments exist, a blocking dialog
     * lists them, and its button opens the chat while leaving this activity open. With none, the
     * chat opens and the activity finishes. A JSON parse failure only prints the stack trace, so
     * no chat screen opens.
     */
    public static void handleGroupChatResult(ContactPickerFragment fragment, Conversation result) {
        if (result != null && result.getTimestamp() != -1L) {
            try {
                ArrayList<String> attachments = fragment.objectMapper.readValue(result.getAttachments().toString(), new TypeReference<ArrayList<String>>() { });
                ArrayList<String> pList = fragment.objectMapper.readValue(result.getParticipants().toString(), new TypeReference<ArrayList<String>>() { });
                if (attachments != null && attachments.size() > 0) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity());
                    LayoutInflater inflater = fragment.getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.generic_alert_layout, null);
                    alertDialogBuilder.setView(dialogView);
                    alertDialogBuilder.setCancelable(false);
                    final AlertDialog dialog = alertDialogBuilder.create();
                    ((TextView) dialogView.findViewById(R.id.alert_title)).setText(fragment.getString(R.string.NOT_SUPPORTED));
                    TextView alertTextView = dialogView.findViewById(R.id.alert_text);
                    // The listed entries follow the intro text, each with a leading space and
                    // separated by commas. For example, ["a","b"] gives the intro followed by " a,
                    // b".
                    StringBuilder mPhoneNumber = new StringBuilder(fragment.getString(R.string.CONTACTS_NO_GROUP_CHAT));
                    for (int i = 0; i < attachments.size(); i++) {
                        mPhoneNumber.append(" ").append(attachments.get(i));
                        if (i < attachments.size() - 1) {
                            mPhoneNumber.append(",");
                        }
                    }
                    alertTextView.setText(mPhoneNumber);
                    Button okButton = dialogView.findViewById(R.id.alert_confirm_btn);
                    // The group's timestamp is passed as the "id" extra, so GroupChatActivity
                    // receives the same value under both meanings.
                    okButton.setOnClickListener(v -> { dialog.dismiss(); Intent groupIntent = new Intent(fragment.getActivity(), GroupChatActivity.class); groupIntent.putExtra("name", result.getTitle()); groupIntent.putExtra("id", result.getTimestamp()); fragment.startActivity(groupIntent); });
                    dialog.show();
                    Rect displayRectangle = new Rect();

                    if (fragment.getActivity() != null && fragment.getActivity().getWindow() != null) {
                        fragment.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                        if (dialog.getWindow() != null) {
                            // The dialog is set to 80% of the visible window width and keeps its
                            // own height; a 1080-pixel-wide frame gives (int)(1080 * 0.8f) = 864.
                            dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.8f), dialog.getWindow().getAttributes().height);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }
                    }
                } else {

                    fragment.viewModel.getClass();
                    GroupChatManager.getInstance().getClass();
                    Intent intent = new Intent(fragment.getActivity(), GroupChatActivity.class);
                    intent.putExtra("name", result.getTitle());
                    intent.putExtra("id", result.getTimestamp());
                    fragment.startActivity(intent);
                    if (fragment.getActivity() != null) {
                        fragment.getActivity().finish();
                    }
                }
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the refresh spinner if one was created; it matches dismissLoadingDialog.
     */
    public static void dismissProgress(ContactPickerFragment fragment) {
        if (fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
        }
    }

    // the server allows the new group: its members are chosen next
    static void openGroupSelector(ContactPickerFragment fragment, Token token) {
        // Any spinner is closed first, even when the token is rejected and no selector opens.
        dismissProgress(fragment);
        // Only a token whose expiry is -1 proceeds. Its label becomes the group name and its code
        // is passed as "allowUsers" to the selector started with CREATE_NEW_GROUP.
        if (token != null && token.getExpiry() == -1) {
            fragment.startActivity(new Intent(fragment.getContext(), ContactSelectorActivity_.class)
                    .putExtra("actionType", ActionType.CREATE_NEW_GROUP).putExtra("name", token.getLabel())
                    .putExtra("allowUsers", token.getCode()));
        }
    }

    /**
     * Branches on the event's action string. For "msgGroups/set", code -1 shows a no-internet
     * toast and code 600 shows the too-many-groups dialog, while any other code is ignored. For
     * "allowedUsers/get", any code closes the name dialog and shows a connection-error dialog.
     * Other actions are ignored.
     */
    public static void handleServerResponse(ContactPickerFragment contactPickerFragment, ServerEvent event) {
        if (event.getAction().equals("msgGroups/set")) {
            switch (event.getCode()) {
                case -1:
                    Toast toast = Toast.makeText(contactPickerFragment.getContext(), R.string.ERROR_INTERNET_MISSING, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                case 600:
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contactPickerFragment.getActivity());
                    LayoutInflater inflater = contactPickerFragment.getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.generic_alert_layout, null);
                    alertDialogBuilder.setView(dialogView);
                    alertDialogBuilder.setCancelable(false);
                    Dialog dialog = alertDialogBuilder.create();
                    ((TextView) dialogView.findViewById(R.id.alert_title)).setText(contactPickerFragment.getString(R.string.CREATION_FAILED_TITLE));
                    ((TextView) (dialogView.findViewById(R.id.alert_text))).setText(contactPickerFragment.getString(R.string.TOO_MANY_GROUPS_ERROR));
                    Button okButton = dialogView.findViewById(R.id.alert_confirm_btn);
                    // MediaClickListener receives code 0, the fragment and the dialog to handle
                    // the confirm press.
                    okButton.setOnClickListener(new MediaClickListener(0, contactPickerFragment, dialog));
                    dialog.show();
                    break;
            }
        } else {
            final String action = event.getAction();
            if (action.equals("allowedUsers/get")) {
                if (contactPickerFragment.alertDialog != null && contactPickerFragment.alertDialog.isShowing()) {
                    contactPickerFragment.alertDialog.dismiss();
                }
                String title = contactPickerFragment.getString(R.string.BB_TEXT_CONNECTION_WIZARD_TEST_ERROR);
                String text = contactPickerFragment.getString(R.string.MESSAGE_INFO_ERROR_CONNECTION);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contactPickerFragment.getActivity());
                LayoutInflater inflater = contactPickerFragment.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.generic_alert_layout, null);
                alertDialogBuilder.setView(dialogView);
                alertDialogBuilder.setCancelable(false);
                AlertDialog dialog = alertDialogBuilder.create();
                ((TextView) dialogView.findViewById(R.id.alert_title)).setText(title);
                ((TextView) dialogView.findViewById(R.id.alert_text)).setText(text);
                Button okButton = dialogView.findViewById(R.id.alert_confirm_btn);
                // ClickDispatcher receives the dialog and code 3 to handle the confirm press.
                okButton.setOnClickListener(new ClickDispatcher(dialog, 3));
                dialog.show();
                Rect displayRectangle = new Rect();

                if (contactPickerFragment.getActivity() != null && contactPickerFragment.getActivity().getWindow() != null) {
                    contactPickerFragment.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                    if (dialog.getWindow() != null) {
                        // Same 80%-width sizing as the other dialogs. Color 0 is fully
                        // transparent, so the layout's own background shows.
                        dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.8f), dialog.getWindow().getAttributes().height);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    }
                }
            }
        }
    }

    /**
     * Checks the typed name and shows the first problem found on the layout. An empty or blank
     * name, a name of three or fewer characters, or one containing any listed punctuation is
     * rejected. For example, "abc" fails on length and "Team-1" fails on '-'. A valid name
     * disables the input, sends the allowed-users request and closes the dialog.
     */
    public static void validateGroupName(ContactPickerFragment contactPickerFragment, TextInputEditText editText, TextInputLayout layout) {
        String groupName = "";
        if (editText.getText() != null) {
            groupName = editText.getText().toString();
        }

        // The length check and the request both use the trimmed name, so "  abcd " is sent as
        // "abcd".
        groupName = groupName.trim();
        // Re-enables the input each time so a rejected name can be corrected after an earlier
        // attempt.
        layout.setEnabled(true);

        if (TextUtils.isEmpty(groupName)) {
            layout.setError(contactPickerFragment.getString(R.string.GROUP_CHAT_INVALID_GROUP_NAME));
        } else if (groupName.length() <= 3) {
            layout.setError(contactPickerFragment.getString(R.string.GROUP_CHAT_INVALID_SIZE_NAME));
        } else {
            // This character class holds the forbidden characters. The trailing '-' is literal,
            // and "\\\\" in Java source matches one backslash.
            Pattern pattern = Pattern.compile("[$&+,:;=\\\\?@#|/'<>.^*()%!-]");
            boolean hasSpecialChar = pattern.matcher(groupName).find();
            if (hasSpecialChar) {
                layout.setError(contactPickerFragment.getString(R.string.GROUP_CHAT_INVALID_GROUP_NAME));
            } else {
                // Disabling the layout blocks a second submission while the request is
                // outstanding.
                layout.setEnabled(false);
                GroupChatManager groupChatManager = GroupChatManager.getInstance();
                groupChatManager.getClass();
                GroupResponseHandler responseHandler = new GroupResponseHandler(groupChatManager);
                responseHandler.getAllowedUsers(groupName);
                contactPickerFragment.alertDialog.dismiss();
            }
        }
    }

    /**
     * Returns the chosen number to the calling activity with result code 1 and ADD_PARTICIPANT,
     * then finishes it. Nothing is returned if the fragment is detached.
     */
    private void onPhoneNumberSelected(String phoneNumber) {
        Bundle resultBundle = new Bundle();
        resultBundle.putSerializable("actionType", ActionType.ADD_PARTICIPANT);
        resultBundle.putString("CONTACT_PHONE_NUMBER_INTENT_EXTRA", PhoneNumberFormatter.format(phoneNumber));
        Intent mIntent = new Intent();
        mIntent.putExtras(resultBundle);
        if (getActivity() != null) {
            getActivity().setResult(1, mIntent);
            getActivity().finish();
        }
    }

    /**
     * Same as onPhoneNumberSelected, except that the result carries TRANSFER_CALL so the caller
     * can tell the two apart.
     */
    private void onTransferSelected(String phoneNumber) {
        Bundle resultBundle = new Bundle();
        resultBundle.putSerializable("actionType", ActionType.TRANSFER_CALL);
        resultBundle.putString("CONTACT_PHONE_NUMBER_INTENT_EXTRA", PhoneNumberFormatter.format(phoneNumber));
        Intent mIntent = new Intent();
        mIntent.putExtras(resultBundle);
        if (getActivity() != null) {
            getActivity().setResult(1, mIntent);
            getActivity().finish();
        }
    }

    /**
     * Opens the message history for the contact's single number with the keyboard shown, then
     * finishes the picker so going back skips it.
     */
    private void onComposeSelected(Record contact, PhoneNumberInfo contactInfo) {
        Intent intent = new Intent(getActivity(), ContactHistoryActivity.class);
        intent.putExtra("CONTACT_NAME", contact.getValue());
        intent.putExtra("CONTACT_TYPE", contactInfo.type);
        intent.putExtra("PHONE_NUMBER", contactInfo.number);
        intent.putExtra("RAW_CONTACT_ID", contactInfo.contactId);
        intent.putExtra("HISTORY_TYPE", HistoryKind.MESSAGE_HISTORY);
        intent.putExtra("SHOW_KEYBOARD", true);
        startActivity(intent);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Fills the detail screen's extras from the record subtype, checked in order with the first
     * match winning. LevelRecord gives CONTACT_TYPE 1 with raw id and lookup key, PairRecord gives
     * 4 with number and name, BasicRecord gives 3 and KeyRecord gives 0, both with a lookup key.
     * For MAKE_CALL the picker stays open behind the detail screen. Otherwise the activity starts
     * it for result with request 1 and then finishes.
     */
    static void openContactDetail(ContactPickerFragment fragment, Record contact) {
        if (fragment.getActivity() != null) {
            Intent intent = new Intent(fragment.getActivity(), ContactInfoActivity.class);
            intent.putExtra("actionType", fragment.viewModel.getActionType());
            if (contact instanceof LevelRecord data) {
                intent.putExtra("RAW_CONTACT_ID", data.getLevel());
                intent.putExtra("CONTACT_LOOKUP_KEY", data.getNote());
                intent.putExtra("CONTACT_TYPE", 1);
            } else if (contact instanceof PairRecord phonebookPhoneNumber) {
                intent.putExtra("PHONE_NUMBER", phonebookPhoneNumber.getKey());
                intent.putExtra("CONTACT_NAME", contact.getValue());
                intent.putExtra("CONTACT_TYPE", 4);
            } else if (contact instanceof BasicRecord remoteAddress) {
                intent.putExtra("CONTACT_LOOKUP_KEY", remoteAddress.getKey());
                intent.putExtra("CONTACT_TYPE", 3);
            } else if (contact instanceof KeyRecord remoteBuddy) {
                intent.putExtra("CONTACT_LOOKUP_KEY", remoteBuddy.getKey());
                intent.putExtra("CONTACT_TYPE", 0);
            }
            if (fragment.viewModel.getActionType() == ActionType.MAKE_CALL) {

                fragment.startActivity(intent);

            } else {
                fragment.getActivity().startActivityForResult(intent, 1);
                fragment.getActivity().finish();
            }
        }

    }

    /**
     * Called by groupListObserver when repository data arrives, closing the spinner opened by the
     * refresh item.
     */
    static void dismissLoadingDialog(ContactPickerFragment fragment) {
        if (fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
        }
    }

    /**
     * Returns false only when the local address book is in use, contact sync is enabled and
     * READ_CONTACTS is not granted. In that case the permission is requested with code 100. Every
     * other case returns true, including a detached fragment.
     */
    private boolean checkContactsPermission() {
        AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
        if (!SipSettingsHelper.isRemoteAddressBook() && getActivity() != null) {
            AppPreferences.getInstance().getSettingsManager().getClass();
            final String permission = android.Manifest.permission.READ_CONTACTS;
            if (!SipSettingsHelper.isContactsSyncDisabled()
                    && ContextCompat.checkSelfPermission(getActivity(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{permission},
                        100);
                return false;
            }
        }
        return true;
    }

    /**
     * FragmentStateAdapter tags each page fragment "f" followed by its item id, and with the
     * default ids that equals the position. If pager is still null before onViewCreated, the
     * exception is caught and null is returned.
     */
    private Fragment findCurrentFragment() {
        try {
            return getChildFragmentManager().findFragmentByTag("f" + this.pager.getCurrentItem());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Because && binds tighter than ||, MAKE_CALL counts only when the view model allows a single
     * contact. The other three types count in every case.
     */
    private boolean isSelectionMode(ActionType type) {
        return type == ActionType.ADD_PARTICIPANT || type == ActionType.TRANSFER_CALL || type == ActionType.SEND_DTMF
                || type == ActionType.MAKE_CALL && viewModel.isSingleContact();
    }

    /**
     * After the system insert-contact screen returns, the duplicate check runs whatever the result
     * code, so a cancelled insert also triggers it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (NEW_CONTACT_REQUEST_CODE == requestCode) {
            DuplicateContactsChecker checker = DuplicateContactsChecker.getInstance();
            checker.getClass();
            DuplicateContactsChecker.checkDuplicateContacts();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the permission request can start before the view exists.
        checkContactsPermission();
        super.onCreate(savedInstanceState);
    }

    /**
     * The menu is cleared first so items the host activity added are not duplicated. The
     * SearchView's internal text field is looked up so its colors can be set and groupListObserver
     * can read the query.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.contact_picker_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.contact_picker_activity_search);
        final SearchView searchView = (SearchView) menuItem.getActionView();
        searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setHintTextColor(getResources().getColor(R.color.text_color_background));
        searchEditText.setTextColor(getResources().getColor(R.color.text_color_background));
        searchView.setOnQueryTextListener(new NameSortListener(this));
        searchView.setIconifiedByDefault(true);
    }

    /**
     * Both layouts must contain contactPickerPager and contactPickerTab_layout, which
     * onViewCreated looks up.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (ThemeUtils.isModernTheme()) {
            return inflater.inflate(R.layout.contact_picker_modern, container, false);
        }
        return inflater.inflate(R.layout.contact_picker_original, container, false);
    }

    @Override
    public void onItemClicked(View view, Object data) {

    }

    /**
     * Handles three items. Create-group opens the name dialog unless the license is blocked.
     * Refresh reloads groups on the group tab, or contacts elsewhere behind a spinner. Add-contact
     * opens the system insert screen. The group refresh falls through to break and returns false,
     * while the contact refresh and add-contact return true.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()) {

            case R.id.CreateNewGroupMenuItem:
                LicenseManager.getInstance().getClass();
                if (!LicenseManager.isLicenseBlocked()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    View dialogView;
                    if (ThemeUtils.isModernTheme()) {
                        dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_with_edit_text_modern, null);
                    } else {
                        dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_with_edit_text_original, null);
                    }

                    alertDialogBuilder.setCancelable(true).setView(dialogView);
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    TextInputLayout textInputLayout = dialogView.findViewById(R.id.alert_text_input_layout);
                    textInputLayout.setHint(getString(R.string.GROUP_CHAT_NAME));
                    TextInputEditText editText = dialogView.findViewById(R.id.alert_text_input_edit_text);
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    // setFilters replaces any existing filters with the emoji filter. The
                    // following copy then appends a 20-character length filter, so the field ends
                    // with exactly these two.
                    editText.setFilters(new InputFilter[]{new ControlCharFilter()});
                    InputFilter[] editFilters = editText.getFilters();
                    InputFilter[] newFilters = new InputFilter[editFilters.length + 1];
                    System.arraycopy(editFilters, 0, newFilters, 0, editFilters.length);
                    newFilters[editFilters.length] = new InputFilter.LengthFilter(20);
                    editText.setFilters(newFilters);
                    Button okButton = dialogView.findViewById(R.id.alert_confirm_btn);
                    okButton.setOnClickListener(new ConfirmClickListener(2, editText, textInputLayout, this));
                    Rect displayRectangle = new Rect();
                    if (getActivity() != null && getActivity().getWindow() != null) {
                        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                        if (alertDialog.getWindow() != null) {
                            alertDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.8f), alertDialog.getWindow().getAttributes().height);
                            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(getContext(), getString(R.string.BB_TEXT_SIP_ACCOUNT_UNCONFIGURED), Toast.LENGTH_LONG);
                    toast.show();
                }
                break;

            case R.id.contact_picker_activity_refresh: {

                if (findCurrentFragment() != null && findCurrentFragment() instanceof GroupListFragment) {
                    GroupViewModel groupViewModel = new ViewModelProvider(this).get(GroupViewModel.class);
                    groupViewModel.getClass();
                    // On the group tab a refresh asks GroupChatManager for the groups directly and
                    // shows no spinner.
                    GroupChatManager.getInstance().getGroups();
                } else {
                    if (checkContactsPermission()) {
                        progressDialog = new ProgressDialog(getActivity(), R.style.PGSM_Progress_modern);
                        progressDialog.setTitle(getString(R.string.DROID_PRESENCE_WAIT_DIALOG_TITLE));
                        progressDialog.setMessage(getString(R.string.DROID_PRESENCE_WAIT_DIALOG_TEXT));
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                        // If the view model has nothing pending, the spinner closes at once.
                        // Otherwise it stays until groupListObserver dismisses it on the next
                        // repository update.
                        if (!viewModel.hasPendingRequests() && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                    return true;
                }
            }
            break;

            case R.id.contact_picker_add_contact:
                // prompts the new contact
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                // This extra makes the contacts app return here once the new contact is saved,
                // which leads to onActivityResult with NEW_CONTACT_REQUEST_CODE.
                intent.putExtra("finishActivityOnSaveCompleted", true);
                startActivityForResult(intent, NEW_CONTACT_REQUEST_CODE);
                return true;

        }
        return false;
    }

    /**
     * On the group tab, create-group is shown while add-contact and search are hidden. The second
     * block runs afterwards and can override that. ADD_GROUP_CONTACT and CREATE_NEW_GROUP show
     * search again, and group mode always hides add-contact.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (findCurrentFragment() != null && findCurrentFragment() instanceof GroupListFragment) {
            menu.findItem(R.id.CreateNewGroupMenuItem).setVisible(true);
            menu.findItem(R.id.contact_picker_add_contact).setVisible(false);
            menu.findItem(R.id.contact_picker_activity_search).setVisible(false);
        }
        {
            if (viewModel.getActionType() == ActionType.ADD_GROUP_CONTACT || viewModel.getActionType() == ActionType.CREATE_NEW_GROUP) {
                menu.findItem(R.id.contact_picker_activity_search).setVisible(true);
            }
            if (viewModel.isGroupEnabled()) {
                menu.findItem(R.id.contact_picker_add_contact).setVisible(false);
            }
            AppInfo.getInstance().getClass();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Menu callbacks start only from onStart, after onViewCreated has set viewModel and pager.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Arguments are copied into the shared view model first, because the action type and group
        // flag it then reports decide the adapter and tab set.
        viewModel = new ViewModelProvider(requireActivity()).get(ContactPickerViewModel.class);
        if (getView() != null) {
            viewModel.setArguments(getArguments());
            objectMapper = new ObjectMapper();
            pager = getView().findViewById(R.id.contactPickerPager);
            PickerPagerAdapter pagerAdapter = new PickerPagerAdapter(this, viewModel.getActionType());
            pager.setAdapter(pagerAdapter);
            TabLayout tab_layout = getView().findViewById(R.id.contactPickerTab_layout);
            int[] labels = null;
            int[] icons = null;
            // autoRefresh is false and the configure callback is empty, so attach() creates one
            // blank tab per adapter item, and text and icons are filled in afterwards.
            final TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tab_layout, pager, false, (tab, position) -> { });
            tabLayoutMediator.attach();

            ActionType actionType = viewModel.getActionType();
            // Each branch's arrays have as many entries as PickerPagerAdapter.getItemCount returns
            // for the same case: 1 for INVITE, 1 or 2 in selection mode, and 2 or 3 otherwise.
            // This keeps labels[i] in range. INVITE has an empty icon array, so icons are skipped
            // for it below.
            if (actionType == ActionType.INVITE) {
                labels = new int[]{R.string.IPHONE_TAB_CONTACTS_ALL};
                icons = new int[]{};
            } else if (isSelectionMode(actionType)) {
                if (viewModel.isGroupEnabled()) {
                    labels = (new int[]{R.string.CONTACTS_LABEL});
                    icons = (new int[]{R.drawable.tab_known_selector_modern});
                } else {
                    labels = (new int[]{R.string.IPHONE_TAB_CONTACTS_KNOWN, R.string.IPHONE_TAB_FAVORITES});
                    icons = (new int[]{R.drawable.tab_known_selector_modern, R.drawable.tab_favourites_selector_modern});
                }
            } else {
                if (viewModel.isGroupEnabled()) {
                    labels = (new int[]{R.string.CONTACTS_LABEL, R.string.GROUP_CHAT_LABEL_GROUPS});
                    icons = (new int[]{R.drawable.tab_known_selector_modern, R.drawable.tab_groups_selector_modern});
                } else {
                    labels = new int[]{R.string.IPHONE_TAB_CONTACTS_KNOWN, R.string.IPHONE_TAB_FAVORITES, R.string.GROUP_CHAT_LABEL_GROUPS};
                    icons = (new int[]{R.drawable.tab_known_selector_modern, R.drawable.tab_favourites_selector_modern, R.drawable.tab_groups_selector_modern});
                }
            }

            if (getView() != null) {
                TabLayout tabLayout = getView().findViewById(R.id.contactPickerTab_layout);
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null) {
                        tab.setText(labels[i]);
                        if (ThemeUtils.isModernTheme() && actionType != ActionType.INVITE) {
                            tab.setIcon(icons[i]);
                        }
                    }
                }
            }


            if (viewModel.getActionType() == ActionType.INVITE) {
                tab_layout.setVisibility(View.GONE);
            }

            // All observers use the view lifecycle owner, so they detach when the view is
            // destroyed and are not registered twice after the view is recreated.
            viewModel.getContactList().observe(getViewLifecycleOwner(), contactListObserver);

            viewModel.getClass();
            GroupChatManager.getInstance().getRequestEvents().observe(getViewLifecycleOwner(), presenceObserver);
            viewModel.getClass();
            GroupChatManager.getInstance().getClass();

            GroupRepository.getInstance().getCreatedGroups().observe(getViewLifecycleOwner(), connectionObserver);

            viewModel.getClass();
            GroupChatManager.getInstance().getClass();
            viewModel.getClass();
            GroupChatManager.getInstance().getContactEvents().observe(getViewLifecycleOwner(), routeObserver);

            viewModel.getGroupResult().observe(getViewLifecycleOwner(), groupResultObserver);

            viewModel.getContactSelected().observe(getViewLifecycleOwner(), contactSelectedObserver);
            viewModel.getSession().observe(getViewLifecycleOwner(), sessionObserver);
            viewModel.getClass();
            ContactsRepository.getInstance().getUpdates().observe(getViewLifecycleOwner(), groupListObserver);

            // This differs from checkContactsPermission: INVITE requests READ_CONTACTS even when
            // the remote address book is in use. The request goes through the base activity's
            // helper with code 100.
            final FragmentActivity activity = getActivity();
            if (activity instanceof BaseFragmentActivity) {
                AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
                if (!SipSettingsHelper.isRemoteAddressBook() || viewModel.getActionType() == ActionType.INVITE) {
                    AppPreferences.getInstance().getSettingsManager().getClass();
                    if (!SipSettingsHelper.isContactsSyncDisabled() &&
                            !BaseFragmentActivity.hasPermissions(activity, android.Manifest.permission.READ_CONTACTS)) {
                        BaseFragmentActivity.requestPermissions2(activity,
                                new String[]{android.Manifest.permission.READ_CONTACTS},
                                100);
                    }
                }
            }
        }

    }

    /** Rejects input that contains surrogate or other-symbol characters, such as emoji. */
    private static final class ControlCharFilter implements InputFilter {
        ControlCharFilter() {
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {

            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    }

    /**
     * The action type is fixed when the adapter is built, while the group flag is read from the
     * view model on every call. The position-to-page mapping here must match the tab labels set in
     * onViewCreated.
     */
    private final class PickerPagerAdapter extends FragmentStateAdapter {

        private ActionType mode;

        /**
         * Recomputed and overwritten on every getItemCount call, so it only reflects the latest
         * count.
         */
        int itemCount;


        PickerPagerAdapter(Fragment fragment, ActionType mode) {

            super(fragment.getChildFragmentManager(), fragment.getLifecycle());
            this.mode = mode;

        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {

            // In INVITE mode only position 0 exists and it maps to ContactListFragment. Positions
            // no branch handles also fall through to ContactListFragment.
            if (mode == ActionType.INVITE) {
                if (position == 0) {
                    return new ContactListFragment();
                }
            } else if (viewModel.isGroupEnabled()) {
                // In group mode, selection flows get only the selection list because the count is
                // 1, while other flows add the group list at position 1.
                if (position == GROUP_CONTACT_LIST) {
                    return new ContactSelectFragment();
                } else if (position == GROUP_LIST) {
                    return new GroupListFragment();
                }
            } else {
                if (position == 0) {
                    // The fully qualified name selects the picker-package list fragment rather
                    // than this class. In selection mode only positions 0 and 1 are reached
                    // because the count is 2.
                    return new app.ui.picker.ContactPickerFragment();
                } else if (position == 1) {
                    return new NetworkAwareContactListFragment();
                } else if (position == 2) {
                    return new GroupListFragment();
                }
            }
            return new ContactListFragment();
        }

        @Override
        public int getItemCount() {
            // Selection mode drops the groups tab, and group mode merges known contacts and
            // favorites into one tab. This gives 1, 2 or 3 pages, matching the label arrays.
            if (mode == ActionType.INVITE) {
                itemCount = 1;
            } else if (isSelectionMode(mode)) {
                if (viewModel.isGroupEnabled()) {
                    itemCount = 1;
                } else {
                    itemCount = 2;
                }
            } else if (viewModel.isGroupEnabled()) {
                itemCount = 2;
            } else {
                itemCount = 3;
            }
            return itemCount;
        }

    }
}
