package com.garvirio.android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.beta.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import app.contacthistory.MessageListAdapter;
import app.contacthistory.RecyclerTapDetector;
import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.context.AppPreferences;
import app.core.ActionType2;
import app.core.PinDialogs;
import app.groupchat.GroupChatAdapter;
import app.listeners.ClearTaggedMessageListener;
import app.listeners.GroupChatActionListener;
import app.listeners.GroupChatHistoryListener;
import app.listeners.GroupChatLongClickListener;
import app.listeners.GroupChatResultListener;
import app.listeners.KeyboardToggleListener;
import app.listeners.PreferenceClickListener;
import app.listeners.TextAppendClickListener;
import app.messaging.ThreadViewModel;
import app.model.ChatMessage;
import app.upload.AttachmentManager;
import app.upload.EncryptFileTask;
import app.upload.FileTypes;
import attachment.FileTaskCallback;
import pin.PinManager;
import attachment.FileSaveTask;

public class GroupChatActivity extends BaseFragmentActivity implements FileTaskCallback {
    public static final int FLAG_NONE = 0;
    public static final int MODE_NONE = 0;

    ThreadViewModel viewModel;
    GroupChatAdapter chatAdapter;
    ArrayList<HistoryEntry> items;
    RecyclerView messageList;
    int unreadIndex;
    SelectionTracker<HistoryEntry> selectionTracker;
    ActionMode actionMode;
    private Uri photoUri;

    final ActivityResultLauncher<Intent> photoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new GroupChatResultListener(this));
    final ActivityResultLauncher<Intent> videoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new GroupChatCameraResultCallback(this));
    final ActivityResultLauncher<Intent> fileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new GroupChatFileResultCallback(this));
    final ActivityResultLauncher<Intent> locationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> sendLocation(result));

    final class GroupChatMessageHandler implements Observer<HistoryEntry> {
        final GroupChatActivity activity = GroupChatActivity.this;

        @Override
        public void onChanged(HistoryEntry entry) {
            if (entry != null) {
                runOnUiThread(new UnreadMessageUpdateRunnable(this, entry, isAtBottom()));
                viewModel.deleteMessage((app.model.Message2) entry);
            }
        }
    }

    final class GroupChatMessageUpdater implements Observer<ChatMessage> {
        final GroupChatActivity activity = GroupChatActivity.this;

        @Override
        public void onChanged(ChatMessage message) {
            if (message != null) {
                runOnUiThread(new ChatMessageRefreshRunnable(this, message));
            }
        }
    }

    final class GroupChatStateTarget implements Observer<String> {
        final GroupChatActivity activity = GroupChatActivity.this;

        @Override
        public void onChanged(String uuid) {
            if (uuid != null) {
                runOnUiThread(new GroupChatStringUpdate(this, uuid));
            }
        }
    }

    final class GroupChatUpdateTarget implements Observer<Long> {
        final GroupChatActivity activity = GroupChatActivity.this;

        @Override
        public void onChanged(Long rowId) {
            if (rowId != null) {
                runOnUiThread(new GroupChatLongUpdate(this, rowId));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_chat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        viewModel = new ViewModelProvider(this).get(ThreadViewModel.class);
        viewModel.initialize(getIntent().getLongExtra("id", -1L), getIntent().getStringExtra("name"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(viewModel.getSubject());
        }
        toolbar.setOnClickListener(new GroupChatInfoClickListener(this, 1));

        items = new ArrayList<>();
        messageList = findViewById(R.id.groupHistory_recycle_view);
        messageList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        chatAdapter = new GroupChatAdapter(this, R.layout.group_chat_single_row, items);
        messageList.setAdapter(chatAdapter);
        messageList.addOnScrollListener(new GroupChatScrollListener(this));
        new ItemTouchHelper(new TaggedMessageSwipeCallback(this, ContextCompat.getDrawable(this, android.R.drawable.ic_menu_revert))).attachToRecyclerView(messageList);
        selectionTracker = new SelectionTracker.Builder("group-chat-selection", messageList, new MessageListAdapter(items),
                new RecyclerTapDetector(messageList), StorageStrategy.createLongStorage()).build();
        selectionTracker.addObserver(new GroupChatActionModeCallback(this));
        chatAdapter.setSelectionHelper(selectionTracker);

        TextView taggedName = findViewById(R.id.tagged_message_contact_name);
        TextView taggedBody = findViewById(R.id.tagged_message_body);
        findViewById(R.id.tagged_message_close_imgv).setOnClickListener(new ClearTaggedMessageListener(this, taggedName, taggedBody));
        findViewById(R.id.send_message_imgv).setOnClickListener(new ChatActionClickListener(this, taggedName, taggedBody, 1));
        findViewById(R.id.attach_camera_imgv).setOnClickListener(new app.listeners.GroupChatClickListener(this, 1));
        findViewById(R.id.attach_video_imgv).setOnClickListener(new KeyboardToggleListener(this, 1));
        findViewById(R.id.attach_file_imgv).setOnClickListener(new PreferenceClickListener(this, 1));
        findViewById(R.id.attach_location_imgv).setOnClickListener(new GroupChatActionListener(this, 1));
        findViewById(R.id.record_audio_imgv).setOnClickListener(new GroupChatClickListener(this, 1));
        findViewById(R.id.arrow_down_next_occurrence_imgView).setOnClickListener(new GroupChatActionListener(this, 0));
        findViewById(R.id.arrow_up_previous_occurrence_imgView).setOnClickListener(new app.listeners.GroupChatClickListener(this, 0));
        findViewById(R.id.clayout_unread_msg).setOnClickListener(new TextAppendClickListener(this, 1));
        bindKeyboard();

        viewModel.getThread().observe(this, list -> {
            if (list != null) {
                items.clear();
                items.addAll((ArrayList<HistoryEntry>) list);
                chatAdapter.notifyDataSetChanged();
                updateHistoryView(this, true);
                viewModel.removeMessages(new ArrayList(items));
            }
        });
        Transformations.map(HistoryCache.getInstance().getEntries(), entry -> ThreadViewModel.filterMessage(viewModel, entry)).observe(this, new GroupChatMessageHandler());
        viewModel.getFailedMessages().observe(this, new GroupChatMessageUpdater());
        viewModel.getOutbox().observe(this, new GroupChatUpdateTarget());
        viewModel.getScheduledMessages().observe(this, new GroupChatStateTarget());
        viewModel.observeConversation().observe(this, new GroupChatHistoryListener(this));
    }

    private void bindKeyboard() {
        boolean virtualKeyboard = AppPreferences.getInstance().getBoolean("ApplicationSettings.virtualKeyboardEnabled", false);
        // The virtual keyboard writes into the switcher's second child (ChatActionClickListener reads it as the next view).
        findViewById(R.id.contact_history_chat_edit_text).setVisibility(virtualKeyboard ? View.GONE : View.VISIBLE);
        findViewById(R.id.contact_history_chat_text_view).setVisibility(virtualKeyboard ? View.VISIBLE : View.GONE);
        View keyboard = findViewById(R.id.include_virtual_keyboard_layout);
        keyboard.setVisibility(virtualKeyboard ? View.VISIBLE : View.GONE);
        findViewById(R.id.contact_history_chat_text_view).setOnClickListener(new KeyboardToggleListener(this, 0));
        for (ViewGroup row : new ViewGroup[]{findViewById(R.id.container_1), findViewById(R.id.container_2)}) {
            for (int i = 0; i < row.getChildCount(); i++) {
                row.getChildAt(i).setOnClickListener(new MultiActionClickListener2(this, 0));
            }
        }
        findViewById(R.id.button_shift).setOnClickListener(new GroupChatInfoClickListener(this, 0));
        findViewById(R.id.button_delete).setOnClickListener(new ActivityClickListener(this, 2));
        findViewById(R.id.button_delete).setOnLongClickListener(new GroupChatLongClickListener(this));
        findViewById(R.id.button_space).setOnClickListener(new TextAppendClickListener(this, 0));
        findViewById(R.id.button_chars).setOnClickListener(new GroupChatClickListener(this, 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_history, menu);
        menu.findItem(R.id.contact_history_menu_call).setVisible(false);
        menu.findItem(R.id.contact_history_menu_call_3way).setVisible(false);
        menu.findItem(R.id.contact_history_menu_send_message).setVisible(false);
        SearchView searchView = (SearchView) menu.findItem(R.id.search_text_item_menu).getActionView();
        searchView.setOnQueryTextListener(new GroupChatSearchListener(this));
        searchView.addOnAttachStateChangeListener(new GroupChatSearchAttachListener(this, findViewById(R.id.searchTextOccurence_clayout)));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.contact_history_menu_attachment_history) {
            Intent intent = new Intent(this, MediaListActivity.class);
            intent.putExtra("id", viewModel.getThreadId());
            startActivity(intent);
        } else if (id == R.id.contact_history_menu_group) {
            new GroupChatInfoClickListener(this, 1).onClick(null);
        } else if (id == R.id.contact_history_menu_delete) {
            View dialogView = getLayoutInflater().inflate(R.layout.alert_with_check_box_layout, null);
            new android.app.AlertDialog.Builder(this, R.style.DefaultAlertDialogTheme)
                    .setTitle(R.string.MENU_DELETE_HISTORY).setView(dialogView)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogClickListener2(1, this, dialogView)).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return true;
    }

    @Override
    public void onFileReady(Uri uri, String fileName, long fileSize, String mimeType, Bitmap thumbnail) {
        AttachmentManager.getInstance().showPreview(this, uri, String.valueOf(viewModel.getThreadId()), fileSize, fileName, thumbnail, viewModel.getThreadId());
    }

    @Override
    public void onTaskCancelled() {
    }

    public final long getGroupId() {
        return viewModel.getThreadId();
    }

    public final void setPanelVisibility(int visibility) {
        findViewById(R.id.attachment_tools_panel).setVisibility(visibility);
    }

    final boolean isAtBottom() {
        LinearLayoutManager manager = (LinearLayoutManager) messageList.getLayoutManager();
        return manager == null || manager.findLastVisibleItemPosition() >= chatAdapter.getItemCount() - 1;
    }

    // "Delete for you": the selected messages leave this device only.
    public final void markAsReadList(ArrayList messages) {
        app.threads.AppThreads.getInstance().submit(new app.messaging.MessageBatchCallable(messages));
    }

    // "Delete for everyone": the members are told to delete them too.
    public final void forwardMessages(ArrayList messages) {
        ThreadViewModel.deleteMessages(viewModel, messages);
    }

    public final void selectAllPlainMessages(boolean favorite) {
        ArrayList<HistoryEntry> changed = new ArrayList<>();
        for (HistoryEntry entry : selectionTracker.getSelection()) {
            entry.setFavorite(favorite);
            changed.add(entry);
        }
        viewModel.saveMessages(changed);
        chatAdapter.notifyDataSetChanged();
    }

    public static void clearUnreadMessages(GroupChatActivity activity) {
        activity.unreadIndex = 0;
        ((TextView) activity.findViewById(R.id.txv_unreadMsg)).setText("");
    }

    public static void toggleAllKeyboardCase(GroupChatActivity activity) {
        ViewGroup letters = activity.findViewById(R.id.container_1);
        boolean upper = ((Button) activity.findViewById(R.id.button_a)).getText().toString().equals("a");
        for (int i = 0; i < letters.getChildCount(); i++) {
            Button key = (Button) letters.getChildAt(i);
            String text = key.getText().toString();
            key.setText(upper ? text.toUpperCase() : text.toLowerCase());
        }
    }

    public static void updateFavoriteMenu(GroupChatActivity activity) {
        boolean allFavorite = true;
        for (HistoryEntry entry : activity.selectionTracker.getSelection()) {
            allFavorite &= entry.isFavorite();
        }
        Menu menu = activity.actionMode.getMenu();
        menu.findItem(R.id.set_favorite_item_menu).setVisible(!allFavorite);
        menu.findItem(R.id.set_not_favorite_item_menu).setVisible(allFavorite);
    }

    public static void updateHistoryView(GroupChatActivity activity, boolean scroll) {
        boolean empty = activity.items.isEmpty();
        activity.findViewById(R.id.group_chat_empty_view).setVisibility(empty ? View.VISIBLE : View.GONE);
        if (scroll && !empty && activity.isAtBottom()) {
            activity.messageList.scrollToPosition(activity.items.size() - 1);
        }
    }

    public static void scrollToBottomDelayed(GroupChatActivity activity) {
        activity.findViewById(R.id.clayout_unread_msg).setVisibility(View.GONE);
        clearUnreadMessages(activity);
        activity.messageList.postDelayed(() -> activity.messageList.scrollToPosition(activity.items.size() - 1), 100L);
    }

    public static void showNextSearchResult(GroupChatActivity activity) {
        activity.showSearchResult(activity.chatAdapter.nextMatch());
    }

    public static void showPreviousSearchResult(GroupChatActivity activity) {
        activity.showSearchResult(activity.chatAdapter.previousMatch());
    }

    private void showSearchResult(int position) {
        int count = GroupChatAdapter.searchResultIndices.size();
        int index = GroupChatAdapter.searchResultIndices.indexOf(position);
        findViewById(R.id.arrow_down_next_occurrence_imgView).setEnabled(index < count - 1);
        findViewById(R.id.arrow_up_previous_occurrence_imgView).setEnabled(index > 0);
        if (position != -1) {
            ((TextView) findViewById(R.id.searchTextOccurenceTxv)).setText(getString(R.string.RESULTS_FOUND, index + 1, count));
            messageList.scrollToPosition(position);
        }
    }

    private boolean canAttach(String permission, int requestCode, int rationale, app.core.ConfirmCallback callback) {
        if (!PinManager.getInstance().isPinSet()) {
            PinDialogs.showCantDownloadDialog(this);
            return false;
        }
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            PinDialogs.showConfirmDialog(this, getString(R.string.QTN_WARNING_TITLE), getString(rationale), callback);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
        return false;
    }

    public static void handleCameraPermission(GroupChatActivity activity) {
        if (activity.canAttach(Manifest.permission.CAMERA, 443, R.string.PERMISSION_REQUEST_RATIONALE_CAMERA, new GroupChatResultListener(activity))) {
            File photo = new File(activity.getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
            activity.photoUri = FileProvider.getUriForFile(activity, FileTypes.getLogFileAuthority(), photo);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.photoUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.photoLauncher.launch(intent);
        }
    }

    public static void handleCameraResult(GroupChatActivity activity, ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && activity.photoUri != null) {
            new FileSaveTask(activity, activity.photoUri, true, activity, activity.viewModel.getThreadId(), true).execute();
        }
    }

    public static void handleVideoCapturePermission(GroupChatActivity activity) {
        if (activity.canAttach(Manifest.permission.CAMERA, 451, R.string.PERMISSION_REQUEST_RATIONALE_CAMERA, new GroupChatHistoryListener(activity))) {
            activity.videoLauncher.launch(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        }
    }

    public static void handleStoragePermission(GroupChatActivity activity) {
        if (activity.canAttach(Manifest.permission.READ_EXTERNAL_STORAGE, 440, R.string.PERMISSION_REQUEST_RATIONALE_MEMORY, new GroupChatCameraResultCallback(activity))) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            activity.fileLauncher.launch(intent);
        }
    }

    public static void handleLocationPermission(GroupChatActivity activity) {
        if (activity.canAttach(Manifest.permission.ACCESS_FINE_LOCATION, 453, R.string.PERMISSION_REQUEST_RATIONALE_GPS, new GroupChatFileResultCallback(activity))) {
            Intent intent = new Intent(activity, MapActivity.class);
            intent.putExtra("actionType", ActionType2.SEND_LOCATION);
            activity.locationLauncher.launch(intent);
        }
    }

    private void sendLocation(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() != RESULT_OK || data == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("latitude", data.getStringExtra("latitude"));
            json.put("longitude", data.getStringExtra("longitude"));
            byte[] bytes = json.toString().getBytes();
            File file = new File(getFilesDir(), UUID.randomUUID().toString().concat("map"));
            FileUtils.writeByteArrayToFile(file, bytes);
            Uri uri = FileProvider.getUriForFile(this, FileTypes.getLogFileAuthority(), file);
            new EncryptFileTask(this, null, uri, bytes.length, "map", viewModel.getThreadId()).execute();
        } catch (Exception e) {
            android.widget.Toast.makeText(this, R.string.CAN_NOT_COMPLETE_THIS_OPERATION, android.widget.Toast.LENGTH_LONG).show();
        }
    }
}
