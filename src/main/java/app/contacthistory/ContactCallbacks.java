package app.contacthistory;

import android.view.View;

import app.contacthistory.ui.HistoryEntry;

/** Clicks on a conversation row's attachment: action 1 on the thumbnail, 2 on the file. */
public interface ContactCallbacks {
    void onAttachmentClick(View view, HistoryEntry entry, int action);
}
