/*
 * Switches the group chat between its history and search views as the search bar attaches to and
 * detaches from the window.
 */
package com.garvirio.android.activity;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.garvirio.beta.R;

/**
 * listener associato alla search bar;
 * Intercetta gli eventi di attach al view della search bar.
 */

 final class GroupChatSearchAttachListener implements View.OnAttachStateChangeListener {

    final GroupChatActivity activity;
    final ConstraintLayout layout;

    GroupChatSearchAttachListener(GroupChatActivity activity, ConstraintLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // On attach, the history container is hidden and the result counter is shown, starting at
        // zero matches.
        activity.findViewById(R.id.group_chat_history_ll).setVisibility(View.GONE);
        activity.findViewById(R.id.searchTextOccurence_clayout).setVisibility(View.VISIBLE);
        ((TextView) activity.findViewById(R.id.searchTextOccurenceTxv)).setText(activity.getString(R.string.RESULT_FOUND,0));
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // A null filter constraint is passed, the same as the query listener does for an empty
        // query, before the search layout is hidden and the history is shown again.
        activity.chatAdapter.getFilter().filter(null);

        layout.setVisibility(View.GONE);
        activity.findViewById(R.id.group_chat_history_ll).setVisibility(View.VISIBLE);

    }
}
