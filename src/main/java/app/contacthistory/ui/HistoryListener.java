/*
 * Callbacks a history view implements for changed history or text, a selected time, an added entry
 * and item actions.
 */
package app.contacthistory.ui;

public interface HistoryListener {
    void onHistoryChanged();

    void onTextChanged(String text, boolean sendButton);

    void onTimeSelected(long updatesTime);

    void onEntryAdded(HistoryEntry historyEntry);

    void onItemLongClick(final int position, final String mode);

    void onItemAction(final int position, final String mode);
}
