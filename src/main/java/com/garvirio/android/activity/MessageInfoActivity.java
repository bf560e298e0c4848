package com.garvirio.android.activity;

import net.sqlcipher.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garvirio.beta.R;

import java.util.Date;

import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.listeners.ActivityOpenRunnable;

public class MessageInfoActivity extends BaseFragmentActivity {
    String uuid;
    MessageEntry message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.MENU_INFO);
        }
        uuid = getIntent().getStringExtra("message_status");
        onMessageRead(this);
        HistoryCache.getInstance().getStatusUpdates().observe(this, update -> {
            if (update != null && update.getUuid() != null && update.getUuid().equals(uuid)) {
                runOnUiThread(new ActivityOpenRunnable(this, 1));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().post(new DeferredActionRunnable(this, 2));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return true;
    }

    // Reads the message again from the history: its status may have changed.
    public static void onMessageRead(MessageInfoActivity activity) {
        Cursor cursor = activity.uuid != null ? HistoryCache.getInstance().queryLatestByUuid(activity.uuid) : null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    HistoryEntry entry = HistoryEntry.fromCursor(cursor);
                    if (entry instanceof MessageEntry) {
                        activity.message = (MessageEntry) entry;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        onDelayedUpdate(activity);
    }

    public static void onDelayedUpdate(MessageInfoActivity activity) {
        MessageEntry message = activity.message;
        if (message == null) {
            return;
        }
        ((TextView) activity.findViewById(R.id.message_info_body)).setText(message.getBody());
        activity.showDate(R.id.message_info_sent, message.getSendTimestamp());
        activity.showDate(R.id.message_info_delivered, message.getReceivedTimestamp());
        activity.showDate(R.id.message_info_read, message.getReadTimestamp());
    }

    private void showDate(int viewId, Date date) {
        ((TextView) findViewById(viewId)).setText(date != null ? HistoryEntry.formatDate(date) : "-");
    }
}
