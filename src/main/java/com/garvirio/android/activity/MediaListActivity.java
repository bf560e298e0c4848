package com.garvirio.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.beta.R;

import java.util.ArrayList;
import java.util.List;

import app.attachment.AttachmentExportViewModel;
import app.attachment.ExportResult;
import app.groupchat.MediaListAdapter;
import app.listeners.MultiResultHandler;
import app.media.MediaItem;

public class MediaListActivity extends BaseFragmentActivity {
    public static final int MODE_NONE = 0;
    public static final int defaultCode = 0;

    AttachmentExportViewModel viewModel;
    final ArrayList<MediaItem> items = new ArrayList<>();
    MediaListAdapter adapter;
    RecyclerView recyclerView;
    SelectionTracker<String> selectionTracker;
    ActionMode actionMode;

    final class ActionModeCallback implements ActionMode.Callback {
        private final SelectionTracker<String> tracker;

        ActionModeCallback(SelectionTracker<String> tracker) {
            this.tracker = tracker;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.media_list_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            ArrayList<MediaItem> selected = new ArrayList<>();
            for (String key : tracker.getSelection()) {
                selected.add(itemFor(key));
            }
            int id = item.getItemId();
            if (id == R.id.media_menu_open) {
                MediaListAdapter.openMedia(adapter, selected.get(0));
            } else if (id == R.id.media_menu_save) {
                for (MediaItem media : selected) {
                    viewModel.requestSettings(media);
                }
            } else if (id == R.id.media_menu_delete) {
                View view = getLayoutInflater().inflate(R.layout.generic_alert_layout_2_buttons, null);
                AlertDialog dialog = new AlertDialog.Builder(MediaListActivity.this).setView(view).create();
                ((TextView) view.findViewById(R.id.alert_title)).setText(R.string.MENU_DELETE);
                ((TextView) view.findViewById(R.id.alert_text)).setText(getString(R.string.ITEM_SELECTED, selected.size()));
                ((Button) view.findViewById(R.id.alert_confirm_btn)).setOnClickListener(new ChatActionClickListener(MediaListActivity.this, selected, dialog, 2));
                ((Button) view.findViewById(R.id.alert_abort_btn)).setOnClickListener(new app.listeners.DialogDismissListener(dialog, 1));
                dialog.show();
            }
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            tracker.clearSelection();
            actionMode = null;
        }
    }

    final MediaItem itemFor(String key) {
        for (MediaItem media : items) {
            if (key.equals(media.getPrefix())) {
                return media;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.MENU_ATTACHMENTS);
        }
        viewModel = new ViewModelProvider(this).get(AttachmentExportViewModel.class);
        viewModel.loadFromIntent(getIntent());
        recyclerView = findViewById(R.id.media_list_recycle_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new MediaListAdapter(items, this);
        recyclerView.setAdapter(adapter);
        selectionTracker = new SelectionTracker.Builder<>("media-selection", recyclerView, new ItemKeyProvider<String>() {
            @Override
            public String getKey(int position) {
                return items.get(position).getPrefix();
            }

            @Override
            public int getPosition(String key) {
                return items.indexOf(itemFor(key));
            }
        }, new ItemDetailsLookup<String>() {
            @Override
            public ItemDetails<String> getItemDetails(MotionEvent event) {
                View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
                if (child == null) {
                    return null;
                }
                final int position = recyclerView.getChildAdapterPosition(child);
                return new ItemDetails<String>() {
                    @Override
                    public int getPosition() {
                        return position;
                    }

                    @Override
                    public String getSelectionKey() {
                        return items.get(position).getPrefix();
                    }
                };
            }
        }, StorageStrategy.createStringStorage()).build();
        selectionTracker.addObserver(new MediaListActionModeCallback(this));
        viewModel.getAttachments().observe(this, new MultiResultHandler(this, 3));
        viewModel.getExportResult().observe(this, new ActivityObserver(this, 4));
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
    public boolean shouldResetIdleTimer() {
        return true;
    }

    public static void onMediaLoaded(MediaListActivity activity, List list) {
        activity.items.clear();
        if (list != null) {
            activity.items.addAll(list);
        }
        activity.adapter.notifyDataSetChanged();
        activity.findViewById(R.id.media_list_empty_view).setVisibility(activity.items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public static void deleteSelectedMedia(MediaListActivity activity, ArrayList selected, AlertDialog dialog) {
        activity.viewModel.saveAttachments(selected);
        activity.items.removeAll(selected);
        activity.adapter.notifyDataSetChanged();
        dialog.dismiss();
    }

    // The file already exists in Downloads: "yes" writes it again under a free name.
    public static void handleDialogClick(MediaListActivity activity, ExportResult result, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.viewModel.saveToDownloads(result.getAttachment());
        }
        dialog.dismiss();
    }
}
