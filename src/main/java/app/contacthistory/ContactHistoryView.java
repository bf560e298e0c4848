package app.contacthistory;

import app.contactpicker.HistoryKind;
import app.mvp.BaseView;

import java.util.ArrayList;

/**
 * View side of the contact history screen. showMessages takes a raw list, so element types are
 * unchecked.
 */
public interface ContactHistoryView extends BaseView {
    void setContactInfo(final HistoryKind kind);

    /**
     * show messages from list
     *
     * @param toBeShown list of messages to show
     */
    void showMessages(final ArrayList toBeShown);

    /**
     * Clear all messages
     */
    void clearChat();

    /**
     * set message's status, attachment download progress
     */
    void showStatus(final String sequenceID, final int newStatus, final String attId, final int attProgress);

}
