package app.contacthistory.ui;

public interface HistoryListener {
    void onRefresh();

    void onTextChanged(String text, boolean sendButton);

    void onTimeSelected(long updatesTime);

    void onEntryClick(HistoryEntry historyEntry);

    void onItemLongClick(final int position, final String mode);

    void onItemAction(final int position, final String mode);
}
