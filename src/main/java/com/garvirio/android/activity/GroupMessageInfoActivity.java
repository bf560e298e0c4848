/*
 * Shows the delivery status of one group message in four lists: queued, delivered, read and error.
 * The group id, the message body and an attachment id come from the launching intent. A single
 * shared Event list backs four MessageInfoAdapter instances, each built with its own kind code (6,
 * 7, 5 and 99). A full list from the view model refreshes all four adapters together. Single
 * PendingMessage updates, mapped from GroupChatManager's groups LiveData, are converted to an
 * Event and sent to the one adapter whose kind matches.
 */
package com.garvirio.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.beta.R;

import callbacks.MultiCallback;
import app.core.ThemeUtils;
import app.groupchat.MessageInfoAdapter;
import app.callback2.GroupChatManager;
import app.messaging.GroupViewModel;
import app.model.Event;
import app.model.PendingMessage;

import java.util.ArrayList;

public class GroupMessageInfoActivity extends BaseFragmentActivity {

    /**
     * Each adapter gets the same list plus a kind code, which presumably lets it show only its own
     * category.
     */
    private MessageInfoAdapter queuedAdapter, deliveredAdapter, readAdapter, errorAdapter;
    private GroupViewModel viewModel;
    private ArrayList<Event> messages;
    /**
     * Refills the shared list in place and notifies every adapter, since all four read from it. A
     * null list is ignored.
     */
    androidx.lifecycle.Observer<ArrayList<Event>> messagesObserver = new androidx.lifecycle.Observer() {
        @Override
        public void onChanged(Object o) {
            ArrayList<Event> events = (ArrayList<Event>) o;
            if (events != null) {
                messages.clear();
                messages.addAll(events);
                queuedAdapter.notifyDataSetChanged();
                readAdapter.notifyDataSetChanged();
                deliveredAdapter.notifyDataSetChanged();
                errorAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Builds an Event from a pending message and routes it by kind: 5 to read, 6 to queued, 7 to
     * delivered. Any other kind, including the error adapter's 99, is dropped.
     */
    androidx.lifecycle.Observer<PendingMessage> messageObserver = new androidx.lifecycle.Observer() {
        @Override
        public void onChanged(Object o) {
            PendingMessage pending = (PendingMessage) o;
            if (pending != null) {
                Event e = new Event();
                e.setSerial(pending.getLocalId());
                e.setTitle(pending.getDisplayText());
                // Title and subtitle both carry the display text. The time fields shift: createdAt
                // goes into startedAt, deliveredAt into createdAt, and updatedAt into endedAt.
                e.setSubtitle(pending.getDisplayText());
                e.setStartedAt(pending.getCreatedAt());
                e.setCreatedAt(pending.getDeliveredAt());
                e.setEndedAt(pending.getUpdatedAt());

                switch (pending.getKind()) {
                    case 5:
                        readAdapter.updateMessage(e);
                        break;
                    case 6:
                        queuedAdapter.updateMessage(e);
                        break;
                    case 7:
                        deliveredAdapter.updateMessage(e);
                        break;
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ThemeUtils.isModernTheme()) {
            setContentView(R.layout.activity_group_message_info_modern);
        } else {
            setContentView(R.layout.activity_group_message_info_original);
        }
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        viewModel = new ViewModelProvider(this).get(GroupViewModel.class);
        // The "_id" extra must be present; otherwise the group id is never set on the view model.
        if (getIntent().getExtras() != null && getIntent().hasExtra("_id")) {
            long currentGroupId = getIntent().getLongExtra("_id", -1);
            String messageBody = getIntent().getStringExtra("message_body");
            String messageAttId = getIntent().getStringExtra("message_att_uuid");
            TextView message = findViewById(R.id.message_group_text_txv);
            message.setText(messageBody);
            // The text is shown only for a non-empty body with no attachment, meaning the
            // attachment id is null or "-1". For example, body "hi" with id "-1" is visible, while
            // body "hi" with id "abc" is hidden.
            findViewById(R.id.message_group_text_txv).setVisibility(!TextUtils.isEmpty(messageBody) && (messageAttId == null || messageAttId.equals("-1")) ? View.VISIBLE : View.GONE);
            viewModel.setGroupId(currentGroupId);
        }

        RecyclerView queued = findViewById(R.id.messageQueued_RecycleView);
        RecyclerView delivered = findViewById(R.id.messageDelivered_RecycleView);
        RecyclerView read = findViewById(R.id.messageRead_recycleView);
        RecyclerView error = findViewById(R.id.message_error_recycleView);

        // One list instance is shared by all four adapters; the observer above keeps it filled in
        // place.
        messages = new ArrayList();
        queuedAdapter = new MessageInfoAdapter(messages, 6);
        deliveredAdapter = new MessageInfoAdapter(messages, 7);
        readAdapter = new MessageInfoAdapter(messages, 5);
        errorAdapter = new MessageInfoAdapter(messages, 99);

        LinearLayoutManager queuedManager = new LinearLayoutManager(this, 1, false);
        LinearLayoutManager deliveredManager = new LinearLayoutManager(this, 1, false);
        LinearLayoutManager readManager = new LinearLayoutManager(this, 1, false);
        LinearLayoutManager errorManager = new LinearLayoutManager(this, 1, false);

        queued.setLayoutManager(queuedManager);
        delivered.setLayoutManager(deliveredManager);
        read.setLayoutManager(readManager);
        error.setLayoutManager(errorManager);

        queued.setAdapter(queuedAdapter);
        delivered.setAdapter(deliveredAdapter);
        read.setAdapter(readAdapter);
        error.setAdapter(errorAdapter);

        // A single vertical divider instance is shared by all four lists.
        DividerItemDecoration divider = new DividerItemDecoration(delivered.getContext(), 1);

        queued.addItemDecoration(divider);
        delivered.addItemDecoration(divider);
        read.addItemDecoration(divider);
        error.addItemDecoration(divider);
        viewModel.getGroupMembers().observe(this, this.messagesObserver);
        GroupChatManager.getInstance();
        // Each value from getAllGroups passes through MultiCallback.apply, and the result is
        // delivered to messageObserver as a PendingMessage.
        Transformations.map(GroupChatManager.getAllGroups(), new MultiCallback(viewModel, 7)::apply).observe(this, messageObserver);
    }

    /**
     * Returns true for any item; only the home item triggers back navigation.
     */
    public boolean onOptionsItemSelected (MenuItem item){
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return true;
    }


    @Override
    public boolean shouldResetIdleTimer() {
        return true;
    }
}
