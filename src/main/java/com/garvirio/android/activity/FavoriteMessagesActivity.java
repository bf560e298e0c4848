/*
 * Shows the user's favorite messages in a vertical list, lets them open a message's attachment by
 * tapping its row, and lets them unfavorite a selection of rows. onCreate gives one list both to
 * the adapter and to the key provider, subscribes to the view model's entries, and builds a
 * selection tracker whose action-mode callback observes selection changes. onItemClicked reads the
 * attachment's transfer record by content id. It moves any decrypted cache file into the app files
 * folder and then picks a viewer by MIME type. deleteSelectedMessages clears the favorite flag on
 * each selected entry, removes it from the list and saves the changed entries through the view
 * model in one call.
 */
package com.garvirio.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.menu.ItemClickListener;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.core.ActionType2;
import app.core.FileOpener;
import app.core.ThemeUtils;
import app.core.UrlClickMethod;
import app.dialog.NotificationHelper;
import app.model.Message2;
import app.messages.FavoriteMessagesAdapter;
import app.upload.FileTypes;
import app.upload.TransferDatabase;
import app.viewmodel.ContactListViewModel;
import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;
import app.preview.ImagePreviewTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import net.sqlcipher.Cursor;

import org.json.JSONObject;

public class FavoriteMessagesActivity
        extends BaseFragmentActivity
        implements ItemClickListener {

    ContactListViewModel viewModel;
    RecyclerView recyclerView;
    FavoriteMessagesAdapter adapter;
    androidx.appcompat.view.ActionMode actionMode;
    /**
     * The list given to both the adapter and the key provider; deleteSelectedMessages removes from
     * it directly and then rebuilds the key index.
     */
    ArrayList<HistoryEntry> messages;
    SelectionTracker<String> selectionTracker;
    /**
     * Maps selection keys to list positions; deleteSelectedMessages treats a result of -1 from
     * getPosition as a key with no row.
     */
    SectionIndexAdapter keyProvider;

    // observer of the view model's message list
    @SuppressLint("NotifyDataSetChanged")
    ActivityObserver messagesObserver = new ActivityObserver(this, 2);

    /**
     * The adapter is attached to the recycler view before the selection tracker is built, and the
     * tracker is handed back to the adapter so rows can reflect selection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorite_messages_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(0);
            // The toolbar title defaults to white and switches to the light primary color under
            // the modern theme.
            int titleTextColor = R.color.brand_white;
            if (ThemeUtils.isModernTheme()){
                titleTextColor = R.color.primary_color_light;
            }

            toolbar.setTitleTextColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), titleTextColor));
            getSupportActionBar().setTitle(R.string.FAVORITE_MESSAGES_MENU_ITEM);
        }

        messages = new ArrayList<>();
        // The row layout follows the same theme switch as the title color.
        int resourceId = R.layout.favorite_messages_row_original;
        if (ThemeUtils.isModernTheme()){
            resourceId = R.layout.favorite_messages_row_modern;
        }
        adapter = new FavoriteMessagesAdapter(this, resourceId, messages);
        adapter.setCallbacks(this);
        recyclerView = findViewById(R.id.favorite_messages_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getApplicationContext(),
                LinearLayoutManager.VERTICAL,
                false
        );
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();

        // Change animations are turned off so the notifyItemRangeChanged calls in
        // deleteSelectedMessages rebind rows without a cross-fade; the instanceof guard makes this
        // a no-op for any other animator.
        if (itemAnimator instanceof androidx.recyclerview.widget.SimpleItemAnimator) {
            ((androidx.recyclerview.widget.SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            itemAnimator.endAnimations();
        }

        viewModel = new androidx.lifecycle.ViewModelProvider(this).get(ContactListViewModel.class);
        viewModel.initRepository();

        viewModel.getEntries().observe(this, messagesObserver);

        keyProvider = new SectionIndexAdapter(messages);
        RecyclerItemKeyProvider itemKeyProvider = new RecyclerItemKeyProvider(recyclerView);
        StorageStrategy<String> storageStrategy = StorageStrategy.createStringStorage();
        // Selection keys are strings, and string storage lets the tracker save and restore them
        // with instance state.
        selectionTracker =
                new SelectionTracker.Builder<>(
                        "my-selection-id", recyclerView, keyProvider, itemKeyProvider, storageStrategy
                ).build();

        adapter.setSelectionTracker(selectionTracker);
        FavoriteMessagesActionModeCallback actionModeCallback = new FavoriteMessagesActionModeCallback(this);
        // The callback receives selection changes from the tracker.
        selectionTracker.addObserver(actionModeCallback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // The adapter listens for URL clicks only between onResume and onStop.
        UrlClickMethod.getInstance().addListener(adapter);
        super.onResume();
    }

    @Override
    protected void onStop() {
        UrlClickMethod.getInstance().removeListener(adapter);
        super.onStop();
    }

    @Override
    public boolean shouldResetIdleTimer() {
        // Reports true to the base class, while ForgotPinActivity reports false.
        return true;
    }

    /**
     * A Message2 supplies its content id; any other object is cast to MessageEntry and supplies
     * its attachment uuid, so a different type makes the cast throw.
     */
    @Override
    public void onItemClicked(View view, Object object) {
        String contentId;
        if (object instanceof Message2) {
            Message2 messageObject = (Message2) object;
            contentId = messageObject.getContentId();
        } else {
            MessageEntry item = (MessageEntry) object;
            contentId = item.getAttUuid();
        }

        Cursor cursor = null;
        String mime = null;
        String fileName = null;
        String downloadedFilePath = null;

        try {
            // Only the first matching transfer row is read; with no row, or if the query throws,
            // mime, fileName and the path stay null, and the finally block still closes the
            // cursor.
            cursor = TransferDatabase.getInstance().queryByKey(contentId);

            if (cursor.moveToFirst()) {
                mime = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
                fileName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                downloadedFilePath = cursor.getString(cursor.getColumnIndexOrThrow("downloaded_file_path"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // With an empty MIME every startsWith test below is false, so an unknown type reaches the
        // generic chooser branch.
        if (mime == null) {
            mime = "";
        }

        Uri uri = null;
        if (!TextUtils.isEmpty(downloadedFilePath)) {
            uri = Uri.parse(downloadedFilePath);
        }

        /* Cancel notification for this uuid */
        NotificationHelper.getInstance().cancelNotification(contentId.hashCode());

        boolean cacheExists = false;
        // A decrypted copy may exist as the content id plus _PLAIN; if so it is renamed to a
        // unique file named after the display name, and a FileProvider URI for it replaces the
        // stored URI in the transfer database.
        File tempFile = new File(getFilesDir(), contentId + "_PLAIN");
        if (tempFile.exists()) {
            File filesDir = PrivateDroidApplication.getContext().getFilesDir();
            File destFile = FileTypes.makeUniqueFile(new File(filesDir, fileName));
            // The canonical-path check rejects a destination outside the files folder, for example
            // a display name holding ../ parts; if the check or the rename fails, cacheExists is
            // still set and the earlier uri is kept.
            if (isInsideDirectory(filesDir, destFile) && tempFile.renameTo(destFile)) {
                uri = FileProvider.getUriForFile(PrivateDroidApplication.getContext(), FileTypes.getLogFileAuthority(), destFile);
                TransferDatabase.getInstance().updateUri(uri, contentId);
            }

            cacheExists = true;
        }

        // A toast appears only with no cache file and no stored path; with a cache file but a null
        // uri, the image and map branches do nothing and video gets an empty uri string.
        if (!cacheExists && uri == null) {
            Toast.makeText(this, R.string.ATTACHMENT_PREVIEW_NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
        } else {
            // Branches are tried in order: image, video, voice or audio, map, then any other type
            // through a chooser.
            if (mime.startsWith("image")){
                if (uri != null) {
                    new ImagePreviewTask(uri, fileName, this).execute();
                }
            } else if (mime.startsWith("video")) {
                Intent videoIntent = new Intent(this, PlayVideoActivity.class);
                videoIntent.putExtra("media_name", fileName);
                videoIntent.putExtra("media_uri", uri != null ? uri.toString() : "");
                startActivity(videoIntent);
            } else if (FileTypes.isVoiceOrAudio(mime)) {
                FileOpener.open(this, fileName, contentId, uri);
            } else if (mime.startsWith("map")) {
                if (uri != null) {
                    try {
                        // The map attachment is JSON with string latitude and longitude fields; an
                        // unreadable uri, bad JSON or a missing field all end in the same toast.
                        byte[] bytes = FileTypes.readUriBytes(uri);
                        String jsonString = new String(bytes);
                        JSONObject jsonObject = new JSONObject(jsonString);
                        String latitude = jsonObject.getString("latitude");
                        String longitude = jsonObject.getString("longitude");
                        Intent intent = new Intent(this, MapActivity.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("actionType", ActionType2.DIPLAY_LOCATION);
                        mBundle.putString("latitude", latitude);
                        mBundle.putString("longitude", longitude);
                        intent.putExtras(mBundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(
                                this, getString(R.string.CAN_NOT_COMPLETE_THIS_OPERATION),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String normalizedMime = FileTypes.normalizeMime(mime);
                    intent.setDataAndType(uri, normalizedMime);
                    // The read and write grants let the chosen app open the FileProvider URI;
                    // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(Intent.createChooser(
                            intent, getString(R.string.FILE_OPEN_FILE)
                    ));
                } catch (Exception e) {
                    // Any failure, including no app able to handle the chooser intent, shows the
                    // no-such-activity toast.
                    e.printStackTrace();
                    Toast.makeText(
                            this,
                            getString(R.string.FILE_NO_SUCH_ACTIVITY_ERROR),
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ../ segments and links are resolved before the prefix test, and
     * the trailing separator stops a sibling folder from matching. Example: base /data/x/files/
     * accepts /data/x/files/a.pdf but rejects /data/x/files2/a.pdf. An IOException counts as
     * outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String basePath = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The index is rebuilt after every single removal because later rows shift down by one;
     * without it, getPosition for the next key would point at the wrong entry.
     */
    public void deleteSelectedMessages() {
        if (selectionTracker != null) {
            ArrayList<HistoryEntry> updateList = new ArrayList<>();
            Iterator<String> iterator = selectionTracker.getSelection().iterator();
            while (iterator.hasNext()) {
                int indexToRemove = keyProvider.getPosition(iterator.next());
                if (indexToRemove != -1) {
                    HistoryEntry item = messages.get(indexToRemove);
                    item.setFavorite(false);
                    updateList.add(item);
                    messages.remove(indexToRemove);
                    iterator.remove();
                    keyProvider.buildIndex();
                    adapter.notifyItemRemoved(indexToRemove);
                    // Rows from the removed position to the end are rebound so their shown
                    // positions refresh.
                    adapter.notifyItemRangeChanged(indexToRemove, adapter.getItemCount());
                }
            }
            // All unfavorited entries are saved in one call after the loop, even when none
            // matched.
            viewModel.saveEntries(updateList);
        }

        // Cleared even when no tracker exists.
        actionMode = null;
    }
}
