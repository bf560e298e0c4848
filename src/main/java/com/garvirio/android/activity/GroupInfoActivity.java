/*
 * Shows a group's details: its members, a strip of recent media, and an options menu for deleting
 * the group, adding a contact, changing the admin or leaving. The group id and name come from the
 * launching intent. Several LiveData sources in the shared ContactViewModel and the
 * GroupChatManager singleton feed observers that refill the member and media lists in place, so
 * their adapters see the new data. The public static methods take the activity as an explicit
 * argument and act on its private view model, selected contact and content. initContent(mode)
 * rebuilds the screen: mode 1 is the normal member list and mode 2 is admin selection.
 */
package com.garvirio.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import callbacks.MultiCallback;
import app.core.FileOpener;
import app.core.ThemeUtils;
import app.events.ServerEvent;
import app.groupchat.GroupMemberAdapter;
import app.groupchat.MediaListAdapter;
import app.chat.menu.GroupResponseHandler;
import app.listeners.ActionClickListener;
import app.listeners.ActivityActionListener;
import listeners.DeleteOptionClickListener;
import app.listeners.DismissDialogListener;
import listeners.LeaveGroupConfirmListener;
import app.listeners.MultiResultHandler;
import app.listeners.PreferenceDialogClickListener;
import app.callback2.GroupChatManager;
import app.media.MediaItem;
import app.messaging.ContactViewModel;
import app.model.Account;
import app.model.Conversation;
import app.invite.NetworkMonitor;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoActivity extends BaseFragmentActivity implements GroupMemberAdapter.MemberActionListener {
    /**
     * Public flag constant; nothing in this class reads it.
     */
    public static final int DEFAULT_FLAG = 0;

    RecyclerView contactsView;
    RecyclerView mediaView;
    GroupMemberAdapter contactAdapter;
    MediaListAdapter mediaAdapter;
    private ContactViewModel viewModel;
    ArrayList<Account> contacts;
    ArrayList mediaItems;
    /**
     * Copies each new member list into the adapter's backing list rather than replacing it,
     * because the adapter holds a reference to that same list.
     */
    androidx.lifecycle.Observer<ArrayList<Account>> contactsObserver = new androidx.lifecycle.Observer() {
        @Override
        public void onChanged(Object o) {
            ArrayList<Account> c = (ArrayList<Account>) o;
            contacts.clear();
            contacts.addAll(c);
            // Removal is enabled only when both view-model checks are true; the same two values
            // also decide menu visibility.
            contactAdapter.setCanRemove(viewModel.isSelfContact() && viewModel.isBlocked());
            // Makes Android call onPrepareOptionsMenu again, so the menu items follow the updated
            // view-model state.
            invalidateOptionsMenu();
            contactAdapter.notifyDataSetChanged();
        }
    };
    /**
     * A null delivery is ignored and leaves the previous media and the switcher state unchanged.
     */
    androidx.lifecycle.Observer<List<MediaItem>> mediaObserver = new androidx.lifecycle.Observer<List<MediaItem>>() {
        @Override
        public void onChanged(List<MediaItem> medias) {
            if (medias != null) {
                mediaItems.clear();
                mediaItems.addAll(medias);
                mediaAdapter.notifyDataSetChanged();
                // A ViewSwitcher holds at most two children, so showNext toggles between the media
                // container and the empty view. Each branch flips only when the wrong child is
                // showing, so repeated updates with the same emptiness do nothing.
                boolean hasImages = medias.size() > 0;
                ViewSwitcher viewSwitcher = findViewById(R.id.group_media_view_switcher);
                if (hasImages) {
                    if (viewSwitcher.getCurrentView().getId() != R.id.last_media_container) {
                        viewSwitcher.showNext();
                    }
                } else {
                    if (viewSwitcher.getCurrentView().getId() != R.id.group_media_empty_view) {
                        viewSwitcher.showNext();
                    }
                }
            }
        }
    };
    /**
     * The numeric arguments to these handler objects are passed through unchanged; their meaning
     * lies inside those classes.
     */
    private final MultiResultHandler statusObserver = new MultiResultHandler(this, 2);
    /**
     * Member chosen for an admin change. handleOperationError shows this member's name, and
     * dismissAlert clears it.
     */
    Account selectedContact;
    MultiCallback membersObserver = new MultiCallback(this, 3);
    private com.garvirio.android.activity.ActivityObserver errorObserver = new com.garvirio.android.activity.ActivityObserver(this, 3);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ThemeUtils.isModernTheme()) {
            setContentView(R.layout.group_info_layout_modern);
        } else {
            setContentView(R.layout.group_info_layout_original);
        }
        viewModel = new ViewModelProvider(this).get(ContactViewModel.class);
        // Mode 1 selects the normal member-list behaviour.
        initContent(1);
    }

    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStop() {
        // Releases whatever FileOpener holds for this activity before the activity stops.
        FileOpener.release(this);
        super.onStop();
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return true;
    }

    /**
     * Can run more than once. onCreate passes 1, the change-admin menu passes 2, and the dismiss
     * and admin-confirm helpers pass 1 again. Each run creates new lists and adapters and
     * reattaches them to the same RecyclerViews.
     */
    private void initContent(int mode) {
        viewModel.setSelectedTab(mode);
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.groupInfoToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // Without extras the view model is never initialised and no observers are registered, so
        // the lists stay empty.
        if (getIntent().getExtras() != null) {
            // A missing "id" extra gives the default -1.
            viewModel.initialize((long) getIntent().getLongExtra("id", -1));
            String groupName = getIntent().getStringExtra("name");
            TextView id = findViewById(R.id.id_group_txt);
            id.setText(groupName);
            // LiveData ignores a second observe call that uses the same observer and owner, so
            // repeated runs of this method do not add duplicate registrations.
            viewModel.getContactDetails().observe(this, this.contactsObserver);
            viewModel.getContactStatus().observe(this, this.membersObserver);
            viewModel.getContactThread().observe(this, mediaObserver);
            GroupChatManager.getInstance().getRequestEvents().observe(this, this.statusObserver);
            GroupChatManager.getInstance().getContactEvents().observe(this, this.errorObserver);
        }
        contactsView = findViewById(R.id.group_contacts_rview);
        mediaView = findViewById(R.id.group_media_rview);

        // The observers refer to these fields, so later updates land in the lists created by the
        // most recent call.
        contacts = new ArrayList<>();
        mediaItems = new ArrayList();


        contactAdapter = new GroupMemberAdapter(contacts, this, mode);
        mediaAdapter = new MediaListAdapter(mediaItems, this);
        // Orientation 1 is LinearLayoutManager.VERTICAL.
        LinearLayoutManager lManager = new LinearLayoutManager(this, 1, false);
        contactsView.setLayoutManager(lManager);
        contactsView.setAdapter(contactAdapter);

        LinearLayoutManager horizontalManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mediaView.setLayoutManager(horizontalManager);
        mediaView.setAdapter(mediaAdapter);

        // The classic layout draws vertical dividers between members; the modern layout does not.
        if (!ThemeUtils.isModernTheme()) {
            DividerItemDecoration divider =
                    new DividerItemDecoration(contactsView.getContext(), 1);

            contactsView.addItemDecoration(divider);
        }

        // Orientation 0 is HORIZONTAL, matching the side-scrolling media strip.
        DividerItemDecoration divider =
                new DividerItemDecoration(mediaView.getContext(), 0);

        mediaView.addItemDecoration(divider);

        // The admin-selection hint is shown only in mode 2.
        findViewById(R.id.group_select_admin_description).setVisibility(viewModel.getSelectedTab() == 2 ? View.VISIBLE : View.GONE);

        // Clicks on a member pick a new admin in mode 2 and run the ordinary member action in mode
        // 1. Other modes keep the adapter's default click handling.
        if (viewModel.getSelectedTab() == 2) {
            contactAdapter.setClickHandler(new GroupAdminChangeListener(this));
        }
        if (viewModel.getSelectedTab() == 1) {
            contactAdapter.setClickHandler(new ActivityActionListener(
                    this, 0));
        }


        findViewById(R.id.open_media_arrow).setOnClickListener(new PreferenceDialogClickListener(this, 1));
    }

    /**
     * Reacts only to two server actions, by string comparison: a failed member fetch shows a short
     * connection toast, and a failed admin change shows a modal alert. Any other action is
     * ignored.
     */
    public static void handleOperationError(GroupInfoActivity activity, ServerEvent event) {
        if (event.getAction().equals("allowedUsers/get")) {
            Toast.makeText(activity, R.string.MESSAGE_INFO_ERROR_CONNECTION, Toast.LENGTH_SHORT).show();
        } else if (event.getAction().equals("msgGroups/setAdmin")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            View controlView = activity.getLayoutInflater().inflate(R.layout.generic_alert_layout, null);
            alert.setView(controlView);
            // Not cancelable, so only the confirm button closes this alert.
            alert.setCancelable(false);
            AlertDialog dialog = alert.create();
            ((TextView) controlView.findViewById(R.id.alert_title)).setText(activity.getText(R.string.OPERATION_FAILED_TITLE));
            TextView alertText = controlView.findViewById(R.id.alert_text);
            // Falls back to the generic THIS_CONTACT text when no member was selected.
            String contactName = activity.selectedContact != null ? activity.selectedContact.getUsername() : (String) activity.getText(R.string.THIS_CONTACT);
            alertText.setText(String.format(activity.getString(R.string.USER_IS_ADMIN_IN_TOO_MANY_GROUPS_ERROR), contactName));
            ((Button) controlView.findViewById(R.id.alert_confirm_btn)).setOnClickListener((View.OnClickListener) (new ActionClickListener(0, activity, dialog)));
            dialog.show();
        }
    }

    public static void openMediaList(GroupInfoActivity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), MediaListActivity.class);
        intent.putExtra("id", activity.viewModel.getContactId());
        activity.startActivity(intent);
    }

    /**
     * Closes the dialog and clears the selected member, so a later error alert does not show a
     * stale name.
     */
    public static void dismissAlert(GroupInfoActivity activity, AlertDialog dialog) {
        dialog.dismiss();
        activity.selectedContact = null;
    }

    /**
     * Rebuilds the screen in mode 1 before dismissing the dialog.
     */
    public static void dismissAndRefresh(GroupInfoActivity activity, AlertDialog dialog) {
        activity.initContent(1);
        dialog.dismiss();
    }

    public static void leaveGroup(GroupInfoActivity activity) {
        activity.viewModel.reportContact();
    }

    public static void renameGroup(GroupInfoActivity activity, String text) {
        activity.viewModel.sendNote(text);
    }

    /**
     * Passes the chosen member to the view model, returns the screen to mode 1, then closes the
     * dialog.
     */
    public static void confirmAdminChange(GroupInfoActivity activity, Account newContact, AlertDialog dialog) {
        activity.viewModel.shareContact(newContact);
        activity.initContent(1);
        dialog.dismiss();
    }

    /**
     * Choice 0 answers true and choice 1 answers false. Any other value sends nothing, yet the
     * activity still finishes.
     */
    public static void applyLeaveChoice(GroupInfoActivity activity, int choice) {
        if (choice == 0) {
            activity.viewModel.respondToInvite(true);
        } else if (choice == 1) {
            activity.viewModel.respondToInvite(false);
        }
        activity.finish();
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.group_info_menu, menu);
        return true;
    }

    /**
     * Returns true for every item, including ones that match no case. Each group action first
     * checks for a network connection and only shows a toast when offline.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        AlertDialog.Builder dialog;
        switch (item.getItemId()) {
            case android.R.id.home: {
                this.onBackPressed();
                break;
            }
            case R.id.deleteGroupMenuItem: {
                if (!NetworkMonitor.hasNetworkConnection()) {
                    showNoNetworkToast();
                    break;
                }
                // The two delete options map to indices 0 and 1 in the DeleteOptionClickListener
                // callback.
                final String options[] = {getString(R.string.GROUP_CHAT_DELETE_GROUP_AND_KEEP_HISTORY), getString(R.string.GROUP_CHAT_DELETE_GROUP_AND_HISTORY)};
                dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle1);
                dialog.setItems(options, new DeleteOptionClickListener(this, 0));
                dialog.show();
                break;
            }
            case R.id.changeAdminMenuItem: {
                if (!NetworkMonitor.hasNetworkConnection()) {
                    showNoNetworkToast();
                    break;
                }
                // Switches the current screen to admin-selection mode instead of opening a new
                // one.
                initContent(2);
                break;
            }
            case R.id.addContactMenuItem: {
                if (!NetworkMonitor.hasNetworkConnection()) {
                    showNoNetworkToast();
                    break;
                }
                Conversation contact = viewModel.getContact();
                // If the view model has no conversation yet, nothing is sent and the activity
                // stays open.
                if (contact != null) {
                    GroupChatManager groupChatManager = GroupChatManager.getInstance();
                    GroupResponseHandler handler = new GroupResponseHandler(groupChatManager);
                    handler.addGroupContact(contact.getTitle(), contact.getTimestamp());
                    finish();
                }
                break;
            }
            case R.id.leave_groupMenuItem:
                if (!NetworkMonitor.hasNetworkConnection()) {
                    showNoNetworkToast();
                    break;
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.DefaultAlertDialogTheme);
                    alert.setTitle(R.string.GROUP_CHAT_LEAVE_GROUP);
                    alert.setMessage(R.string.GROUP_CHAT_CONFIRM_LEAVE_GROUP);
                    alert.setPositiveButton(R.string.QTN_OK, new LeaveGroupConfirmListener(this));
                    alert.setNegativeButton(R.string.QTN_CANCEL, new DismissDialogListener(1));
                    alert.setCancelable(false);
                    alert.show();
                    break;
                }
        }
        return true;
    }

    /**
     * Uses the application context, so the toast does not depend on this activity's lifetime.
     */
    private static void showNoNetworkToast() {
        Toast.makeText(PrivateDroidApplication.getContext(), R.string.IPHONE_NO_NETWORK_POPUP_MESSAGE, Toast.LENGTH_LONG).show();
    }

    /**
     * The owner sees delete, add and change-admin; a non-owner sees only leave. Every item also
     * requires both isContactable and isBlocked to be true. For example, isOwner=false with both
     * true shows only leave, and if either of the two is false the menu is empty.
     */
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean isOwner = viewModel.isSelfContact();
        final boolean isInvitationAnswered = viewModel.isContactable();
        final boolean memberAddedInGroup = viewModel.isBlocked();
        menu.findItem(R.id.deleteGroupMenuItem).setVisible(isOwner && isInvitationAnswered && memberAddedInGroup);
        menu.findItem(R.id.addContactMenuItem).setVisible(isOwner && isInvitationAnswered && memberAddedInGroup);
        menu.findItem(R.id.changeAdminMenuItem).setVisible(isOwner && isInvitationAnswered && memberAddedInGroup);
        menu.findItem(R.id.leave_groupMenuItem).setVisible(!isOwner && isInvitationAnswered && memberAddedInGroup);
        return super.onPrepareOptionsMenu(menu);
    }
}
