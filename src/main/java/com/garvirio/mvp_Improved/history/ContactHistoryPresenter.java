/*
 * Presenter for a contact's call or message history screen. init stores the phone number, name,
 * type and raw contact id, may resolve short numbers through an address book, and registers with
 * PinManager; the other methods read that state, so init must run first. History is read by an
 * AsyncTask and handed to the view only while the view is still alive. Deletions go to AppThreads
 * as callables, and outgoing messages and delete notifications are built as SecureMessage objects
 * and passed to MessageHandler.
 */
package com.garvirio.mvp_Improved.history;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Menu;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.contacts.PhoneNumberInfo;
import com.garvirio.beta.R;

import app.call2.CallHandler;
import app.contactpicker.HistoryKind;
import app.config.ConfigStore;
import app.config.SipAccountSettings;
import app.contacthistory.ContactHistoryView;
import app.alarm.AlarmScheduler;
import app.contacthistory.HistoryLoadCallable;
import app.contacts.ContactsProvider;
import app.core.ActionType;
import app.core.CallOptions;
import app.contacthistory.ui.CallEntry;
import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.keymanager.KeyManager2;
import app.messaging2.MessageHandler;
import app.messaging2.SecureMessage;
import mvp.BasePresenter;
import app.dialog.NotificationHelper;
import phone.PhoneNumberFormatter;
import pin.ContactChangeListener;
import pin.PinManager;
import app.crash.SipSettingsHelper;
import app.storage.DatabaseManager;
import app.storage.UnreadEventsStore;
import app.threads.AppThreads;
import app.thumbnail.ThumbnailCache;

import zorg.platform.android.AndroidContact;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class ContactHistoryPresenter extends BasePresenter<ContactHistoryView>
    implements ContactHistoryMarker, ContactChangeListener
{

    /**
     * Loads the contact's history on a background thread; the view is held weakly so that a
     * finished task does not keep a closed screen alive.
     */
    private static final class LoadHistoryTask extends AsyncTask<Void, Void, Boolean>
    {

        private ArrayList<HistoryEntry> loadedMessages;
        private final String phoneNumber;
        private final HistoryKind historyType;
        private final WeakReference<ContactHistoryView> viewRef;

        @Override
        protected final Boolean doInBackground(Void... avoid)
        {
            Boolean result;
            // When MessageHandler still holds cached messages, those are parsed instead and
            // loadedMessages stays null. Otherwise the result says whether any entry was loaded,
            // though onPostExecute does not read it.
            if (!MessageHandler.getInstance().isCacheEmpty())
            {
                MessageHandler.getInstance().parseCachedMessages();
                result = Boolean.FALSE;
            } else
            {
                loadedMessages = HistoryCache.loadHistory(phoneNumber, historyType);
                result = loadedMessages.size() > 0;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Boolean flag)
        {
            ContactHistoryView contacthistoryview = viewRef.get();
            if (contacthistoryview != null)
            {
                // Null when the cache branch ran; an empty list means showMessages never receives
                // null.
                if (loadedMessages == null)
                {
                    loadedMessages = new ArrayList<>();
                }
                contacthistoryview.showMessages(loadedMessages);
            }
        }

        @Override
        protected final void onPreExecute()
        {
            super.onPreExecute();
        }

        LoadHistoryTask(ContactHistoryView contacthistoryview, String s, HistoryKind historykind)
        {
            phoneNumber = s;
            historyType = historykind;
            viewRef = new WeakReference<>(contacthistoryview);
        }
    }

    /**
     * Marks a batch of message entries as read in the background, then cancels the contact's
     * notification on the UI thread. Each element is cast to MessageEntry, so the list may hold
     * only those.
     */
    static final class ProcessMessagesTask extends AsyncTask<Void, Void, Void>
    {

        private final ArrayList<HistoryEntry> messages;
        private final ContactHistoryMarker presenter;

        @Override
        protected final Void doInBackground(Void... avoid)
        {
            if (messages != null && messages.size() > 0)
            {
                // The first entry's number stands for the whole batch when the unread event is
                // cleared below.
                String s = ((MessageEntry) messages.get(0)).getPhoneNumber();
                for (HistoryEntry historyentry : messages)
                {
                    MessageEntry messageentry = (MessageEntry) historyentry;
                    if (messageentry.isUnread())
                    {
                        // A read notification goes out only for unread messages whose body is
                        // present and is not the decryption-failed placeholder string.
                        if (messageentry.getBody() != null && !messageentry.getBody().equals(PrivateDroidApplication.getContext().getString(R.string.MESSAGE_BODY_DECRYPTION_FAILED)))
                        {
                            MessageHandler.getInstance().sendReadNotification(SecureMessage.fromReceived(messageentry));
                        }
                        // An entry is marked read and given an alarm only when the cache reports
                        // an attachment for its id.
                        if (HistoryCache.getInstance().hasAttachment(historyentry.getId()))
                        {
                            messageentry.markRead();
                            AlarmScheduler.registerMessageAlarm(PrivateDroidApplication.getContext(), messageentry.getUuid(), -1);
                        }
                    }
                }
                // Runs once after the loop, whether or not any entry was unread.
                UnreadEventsStore.getInstance().removeUnreadEvent(s, 2);
            }
            return null;
        }

        /**
         * The stored marker is cast back to ContactHistoryPresenter; the constructor accepts only
         * that type, so the cast holds.
         */
        @Override
        protected final void onPostExecute(Void avoid)
        {
            ((ContactHistoryPresenter) presenter).cancelNotification();
        }

        ProcessMessagesTask(ArrayList arraylist, ContactHistoryPresenter contacthistorypresenter)
        {
            messages = arraylist;
            presenter = contacthistorypresenter;
        }
    }

    /**
     * Deletes its list of entries from HistoryCache when run on AppThreads; it returns null
     * because there is no result.
     */
    static final class DeleteMessagesCallable
        implements Callable
    {

        private final ArrayList<HistoryEntry> messages;

        @Override
        public final Object call()
            throws Exception
        {
            HistoryCache.getInstance().deleteEntries(messages);
            return null;
        }

        DeleteMessagesCallable(ArrayList<HistoryEntry> arraylist)
        {
            messages = arraylist;
        }
    }


    /**
     * Set by init; decides which history is loaded and which menu items remain.
     */
    private HistoryKind historyType;
    private String phoneNumber;
    private String contactName;
    private int contactType;
    private int rawContactId;
    /**
     * True when SipSettingsHelper reports a remote address book, in which case init resolves short
     * numbers through DatabaseManager instead of AndroidContact.
     */
    private boolean useProviderLookup;

    /**
     * Each entry must be a MessageEntry. Its status is updated in the cache, then a technical
     * SecureMessage is sent to the presenter's number with the message uuid as its body and the
     * delete-single-message mime type.
     */
    public static void sendDeleteNotifications(ContactHistoryPresenter contacthistorypresenter, List list)
    {
        for (HistoryEntry historyentry : (List<HistoryEntry>) list)
        {
            MessageEntry messageentry = (MessageEntry) historyentry;
            String uuid = messageentry.getUuid();
            String s = messageentry.getAttUuid();
            HistoryCache.getInstance().updateStatusAndSync(uuid, s, false, false);
            SecureMessage securemessage = new SecureMessage(2);
            securemessage.setSender(SipAccountSettings.getUserName());
            securemessage.setRecipient(contacthistorypresenter.phoneNumber);
            securemessage.setBody(uuid);
            // The sequence is one past the value ConfigStore returns, read again on each pass, so
            // whether the entries get distinct numbers depends on ConfigStore.
            securemessage.setSequence(ConfigStore.getSequenceNumber(1) + 1);
            securemessage.setMimeType("application/vdn.privatewave.delete_single_message_notification");
            securemessage.setOutgoing(false);
            securemessage.markAsTech();
            MessageHandler.getInstance().sendOutgoingMessage(securemessage);
        }
    }

    /**
     * Deletes the whole history of the presenter's type for its number.
     */
    public static void clearHistory(ContactHistoryPresenter contacthistorypresenter)
    {
        HistoryCache.getInstance().deleteHistory(contacthistorypresenter.phoneNumber, contacthistorypresenter.historyType);
    }

    @Override
    public final void onPinSaved(String s)
    {
    }

    @Override
    public final void onPinCleared()
    {
    }

    @Override
    public final void onPinStored(String s)
    {
    }

    /**
     * After a PIN unlock the name is looked up again from the contacts, and the raw number is used
     * when no display name is found.
     */
    @Override
    public final void onPinUnlocked()
    {
        String s = ContactsProvider.findDisplayName(phoneNumber);
        String s1 = s;
        if (TextUtils.isEmpty(s))
        {
            s1 = phoneNumber;
        }
        contactName = s1;
    }

    @Override
    public final void detachView()
    {
        super.detachView();
    }

    public final void callContact(CallOptions calloptions, Activity activity)
    {
        CallHandler.getInstance().callPhoneNumber(phoneNumber, activity, ActionType.MAKE_CALL, calloptions);
    }

    /**
     * The background delete gets its own copy of the list, so later changes the caller makes to it
     * do not affect the deletion. Attachment thumbnails are removed right away on the calling
     * thread.
     */
    public final void deleteEntries(List<HistoryEntry> list)
    {
        AppThreads.getInstance().submit(new DeleteMessagesCallable(new ArrayList<>(list)));
        for (HistoryEntry historyentry : list)
        {
            if (historyentry instanceof MessageEntry)
            {
                String s = ((MessageEntry) historyentry).getAttUuid();
                if (!TextUtils.isEmpty(s))
                {
                    ThumbnailCache.getInstance().deleteByName(s);
                }
            }
        }
    }

    /**
     * Submits a HistoryLoadCallable built on this presenter; when flag is true, the thumbnail
     * entries stored under this number are cleaned up as well.
     */
    public final void deleteHistory(boolean flag)
    {
        AppThreads.getInstance().submit(new HistoryLoadCallable(this));
        if (flag)
        {
            ThumbnailCache.getInstance().cleanupName(phoneNumber);
        }
    }

    public final void requestKey()
    {
        KeyManager2.getInstance().requestKey(phoneNumber);
    }

    public final HistoryKind getHistoryType()
    {
        return historyType;
    }

    public final String getPhoneNumber()
    {
        return phoneNumber;
    }

    /**
     * Deletes by number and history type while HistoryCache is not initialised, and calls
     * deleteByUuid with the phone number otherwise.
     */
    public final void clearContactHistory()
    {
        if (!HistoryCache.isInitialised())
        {
            HistoryCache.getInstance().deleteHistory(phoneNumber, historyType);
            return;
        }
        HistoryCache.getInstance().deleteByUuid(phoneNumber);
    }

    /**
     * Only message entries can match, and numbers are compared through PhoneNumberInfo equality
     * rather than as raw strings; any other entry type gives false.
     */
    public final boolean isFromContact(HistoryEntry historyentry)
    {
        if (historyentry instanceof MessageEntry)
        {
            return new PhoneNumberInfo(((MessageEntry) historyentry).getPhoneNumber()).equals(new PhoneNumberInfo(phoneNumber));
        } else
        {
            return false;
        }
    }

    /**
     * The send-message item is removed for message history or when messaging is off, the 3-way
     * call item when multilevel security is unsupported, and the attachment-history item for call
     * history or when attachments are off. The group item is removed in every case.
     */
    public final void prepareOptionsMenu(Menu menu)
    {
        if (!SipSettingsHelper.isMessagingEnabled() || historyType == HistoryKind.MESSAGE_HISTORY)
        {
            menu.removeItem(R.id.contact_history_menu_send_message);
        }
        if (!SipSettingsHelper.isMultilevelSecuritySupported())
        {
            menu.removeItem(R.id.contact_history_menu_call_3way);
        }
        if (!SipSettingsHelper.isAttachmentEnabled() || historyType == HistoryKind.CALL_HISTORY)
        {
            menu.removeItem(R.id.contact_history_menu_attachment_history);
        }
        menu.removeItem(R.id.contact_history_menu_group);
    }

    /**
     * Each element is cast to CallEntry and the unseen ones are marked seen; afterwards the unread
     * event for this number is cleared and its call notification cancelled.
     */
    public final void markCallsSeen(ArrayList arraylist)
    {
        for (HistoryEntry historyentry : (ArrayList<HistoryEntry>) arraylist)
        {
            if (((CallEntry) historyentry).isUnseen())
            {
                HistoryCache.getInstance().hasAttachment(historyentry.getId());
                ((CallEntry) historyentry).markSeen();
            }
        }

        UnreadEventsStore.getInstance().removeUnreadEvent(phoneNumber, 1);
        try
        {
            // The formatted number is parsed as a long, narrowed to int (keeping the low 32 bits)
            // and offset by 11111111 to give the notification id; numbers that fail to parse are
            // skipped.
            int i = (int) Long.parseLong(PhoneNumberFormatter.format(phoneNumber));
            NotificationHelper.getInstance().cancelNotification(i + 11111111);
        }
        catch (NumberFormatException numberformatexception) { }
    }

    /**
     * Formatted numbers starting with "#" are skipped; any other is parsed and narrowed to int to
     * form the notification id.
     */
    public final void cancelNotification()
    {
        String s = PhoneNumberFormatter.format(phoneNumber);
        if (!s.startsWith("#"))
        {
            NotificationHelper.getInstance().cancelNotification((int) Long.parseLong(s));
        }
    }

    /**
     * Pushes the current contact fields to the view and does nothing while no view is attached.
     */
    public final void updateStatus()
    {
        if (getView() != null)
        {
            ((ContactHistoryView)getView()).showStatus(contactName, contactType, phoneNumber, rawContactId);
        }
    }

    /**
     * The task captures the view as it is at call time; if that view is detached and collected,
     * the weak reference lets the result be dropped.
     */
    public final void loadHistory()
    {
        (new LoadHistoryTask(getView(), phoneNumber, historyType)).execute(new Void[0]);
    }

    /**
     * Re-reads the device contact by number, links both call and message entries to it, refreshes
     * and clears the view if one is attached, then reloads the history.
     */
    public final void reloadContact()
    {
        AndroidContact androidcontact = AndroidContact.fromNumber(phoneNumber);
        rawContactId = androidcontact.getRawContactId();
        contactName = androidcontact.getDisplayName();
        contactType = androidcontact.getType();
        HistoryCache.getInstance().linkContactToEntries(phoneNumber, HistoryKind.CALL_HISTORY);
        HistoryCache.getInstance().linkContactToEntries(phoneNumber, HistoryKind.MESSAGE_HISTORY);
        ContactHistoryView contacthistoryview = (ContactHistoryView)getView();
        if (contacthistoryview != null)
        {
            contacthistoryview.showStatus(contactName, contactType, phoneNumber, rawContactId);
            contacthistoryview.clearChat();
        }
        loadHistory();
    }

    /**
     * s is the body, s1 the quoted text and s2 the reply target; the reply fields are set only
     * when s1 is non-empty.
     */
    public final void sendMessage(String s, String s1, String s2)
    {
        SecureMessage securemessage = new SecureMessage(2);
        securemessage.setSender(SipAccountSettings.getUserName());
        securemessage.setRecipient(phoneNumber);
        securemessage.setBody(s);
        securemessage.setOutgoing(false);
        if (!TextUtils.isEmpty(s1))
        {
            // A quote longer than 50 characters is cut to 50 and given "...", so a 60-character
            // quote becomes 53 characters; shorter quotes are used whole.
            if (TextUtils.isEmpty(s1) || s1.length() <= 50)
            {
                s = s1;
            } else
            {
                s = (new StringBuilder()).append(s1.substring(0, 50)).append("...").toString();
            }
            securemessage.setReplyToMessage(s);
            securemessage.setReplyTo(s2);
        }
        MessageHandler.getInstance().sendOutgoingMessage(securemessage);
    }

    /**
     * Stores the arguments, then may replace the number and name: a non-empty number of at most 8
     * characters is looked up. For example, "12345" is looked up, while a 10-digit number keeps
     * the values given.
     */
    public final void init(HistoryKind historykind, String s, String s1, int i, int j)
    {
        historyType = historykind;
        contactName = s1;
        contactType = i;
        rawContactId = j;
        phoneNumber = s;
        useProviderLookup = SipSettingsHelper.isRemoteAddressBook();
        PinManager.getInstance().addListener(this);
        if (!TextUtils.isEmpty(s) && s.length() <= 8)
        {
            if (useProviderLookup)
            {
                Cursor cursor = DatabaseManager.getInstance().queryAddressBook(s);
                if (cursor != null)
                {
                    try
                    {
                        if (cursor.moveToFirst())
                        {
                            // Only the first matching row is used. Any exception while reading
                            // leaves the values from the arguments, and the cursor is closed
                            // either way.
                            phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
                            contactName = cursor.getString(cursor.getColumnIndexOrThrow("full_name"));
                        }
                    }
                    catch (Exception exception)
                    {
                    }
                    finally
                    {
                        if (!cursor.isClosed())
                        {
                            cursor.close();
                        }
                    }
                }
            } else
            {
                AndroidContact androidcontact = AndroidContact.fromNumber(s);
                contactName = androidcontact.getDisplayName();
                phoneNumber = androidcontact.getPhoneNumber();
            }
        }
        // When the given name is just the given number, a contact display name replaces it if one
        // is found; otherwise the number stays as the name.
        if (!TextUtils.isEmpty(s1) && s1.equals(s))
        {
            String s2 = ContactsProvider.findDisplayName(s);
            s = s1;
            if (!TextUtils.isEmpty(s2))
            {
                s = s2;
            }
            contactName = s;
        }
        // With no view attached nothing is shown here, and updateStatus can be called later.
        if (getView() != null)
        {
            ((ContactHistoryView)getView()).setContactInfo(historykind);
            updateStatus();
        }
    }

    /**
     * Opens a new history screen for the same contact in message mode with the keyboard shown; the
     * current activity is finished before the new one starts.
     */
    public final void openMessageHistory(Activity activity)
    {
        Intent intent = new Intent(activity, ContactHistoryActivity.class);
        intent.putExtra("PHONE_NUMBER", phoneNumber);
        intent.putExtra("CONTACT_NAME", contactName);
        intent.putExtra("CONTACT_TYPE", contactType);
        intent.putExtra("RAW_CONTACT_ID", rawContactId);
        intent.putExtra("HISTORY_TYPE", HistoryKind.MESSAGE_HISTORY);
        intent.putExtra("SHOW_KEYBOARD", true);
        activity.finish();
        activity.startActivity(intent);
    }
}
