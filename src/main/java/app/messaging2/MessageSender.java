/*
 * Runs one background thread that repeatedly rebuilds an outgoing queue of SecureMessage objects
 * from HistoryCache. It hands each one to a MessageSendTask, or fails it once it is older than the
 * retry window. The thread blocks on a private lock whenever it cannot or need not send, and only
 * wakeUp releases it; key manager and PIN callbacks, and handleSendSuccess, call wakeUp.
 * handleSendFailure maps failure codes to key requests, downgrades, retries, the bounce list or a
 * final failed status. The queue, the bounce list and one retry counter are the state these paths
 * share.
 */
package app.messaging2;

import com.garvirio.android.PrivateDroidApplication;

import app.call2.CallUtils;
import app.config.ConfigStore;
import app.context.AppPreferences;
import app.context.PushManager;
import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.dialog.NotificationHelper;
import app.keymanager.KeyManager2;
import app.keymanager.KeyManagerListener;
import app.keymanager.KeyRequest;
import app.keymanager.KeyServerResponse;
import app.log.Log2;
import crypto.KeyPair2;
import pin.ContactChangeListener;
import pin.PinManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import net.sqlcipher.Cursor;

public final class MessageSender implements SendFileTask, ContactChangeListener, KeyManagerListener {
    /**
     * Monitor for sleepWithReason and wakeUp; wait has no timeout, so a sleeping thread stays
     * blocked until wakeUp notifies it.
     */
    private final Object lock = new Object();
    /**
     * Copy-on-write lists let the send loop iterate over a snapshot while callbacks remove
     * entries, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<SecureMessage> messageQueue;
    /**
     * UUIDs of messages that reached the retry limit; once this list is as long as the queue, the
     * loop pauses.
     */
    private final CopyOnWriteArrayList<String> bouncedUuids;
    private final ConfigStore statsCounter;
    /**
     * Consecutive transient failures, counted across all messages rather than per message; reset
     * by a success, by a final status and by wakeUp.
     */
    private int retryCounter;

    MessageSender() {
        this.statsCounter = AppPreferences.getInstance().getSettingsManager().getConfigStore();

        this.messageQueue = new CopyOnWriteArrayList<>();
        this.bouncedUuids = new CopyOnWriteArrayList<>();
        this.retryCounter = 0;
        // Registers for PIN and key events, whose callbacks wake the thread or change message
        // versions.
        PinManager.getInstance().addListener(this);
        KeyManager2 keyManager = KeyManager2.getInstance();
        keyManager.addListener(this);
        // The sender thread is started from the constructor and runs sendLoop, which never
        // returns.
        Thread thread = new Thread(() -> sendLoop(this), "MessageSenderThread");
        thread.start();
    }

    public static void sendLoop(MessageSender messageSender) {
        while(true) {
            // Each pause in this loop returns once woken, and the pass then carries on from the
            // next step rather than starting over.
            if (PushManager.getInstance().getSipConnector() != null && !PushManager.getInstance().getSipConnector().isConnected()) {
                messageSender.sleepWithReason("MessageSenderThread account not registered");
            }

            if (PrivateDroidApplication.needsAccountRegistration()) {
                messageSender.sleepWithReason("MessageSenderThread is waiting for sslAuthentication");
            }

            Log2.logAt(Log2.debugLevel, "Processing message queue");
            // The queue is rebuilt from storage on every pass, so messages that were not finished
            // come back each time.
            messageSender.messageQueue.clear();

            // When the database isn't open only receipt notifications are queued; otherwise stored
            // entries of type 2 and then type 3 are read.
            if (!HistoryCache.getInstance().isDatabaseOpen()) {
                ArrayList<SecureMessage> notificationList = HistoryCache.getInstance().getReceiptNotifications();
                if (!notificationList.isEmpty()) {
                    for (SecureMessage secureMessage : notificationList) {
                        messageSender.incrementSendCounter(secureMessage);
                        messageSender.enqueue(secureMessage);
                    }
                }
            } else {
            Cursor c = null;

                try {
                    c = HistoryCache.getInstance().getCursorByType(2);
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        do {
                            MessageEntry entry = (MessageEntry) HistoryEntry.fromCursor(c);
                            int status = SecureMessage.STATUS_NONE;
                            SecureMessage secureMessage = SecureMessage.fromReceived(entry);

                            // The body comes from MessageHandler, looked up by the message UUID.
                            secureMessage.setBody(MessageHandler.getInstance().getMessageBodyIfUnread(secureMessage.getUuid()));

                            messageSender.incrementSendCounter(secureMessage);
                            messageSender.enqueue(secureMessage);
                        } while (c.moveToNext());
                    }
                } catch (Exception ex) {
                } finally {
                    // Any exception while reading ends this cursor's pass early and keeps whatever
                    // was already queued; the cursor is closed either way.
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }

                c = null;
                try {
                    c = HistoryCache.getInstance().getCursorByType(3);
                    if (c != null && c.moveToFirst()) {
                        do {
                            // A user-content row gives one message; a row with one of the system
                            // MIME types listed in isUserContentType can expand into several
                            // technical messages.
                            if (isUserContentType(c.getString(c.getColumnIndexOrThrow("message_mime_type")))) {
                                int status = SecureMessage.STATUS_NONE;
                                SecureMessage secureMessage = SecureMessage.fromStored((app.model.Message2) HistoryEntry.fromCursor(c));
                                messageSender.incrementSendCounter(secureMessage);
                                messageSender.enqueue(secureMessage);
                            } else {
                                ArrayList<SecureMessage> messageList = SecureMessage.listFromCursor(c);

                                for (SecureMessage techSecureMessage : messageList) {
                                    messageSender.incrementSendCounter(techSecureMessage);
                                    messageSender.enqueue(techSecureMessage);
                                }
                            }
                        } while (c.moveToNext());
                    }
                } catch (Exception ex) {
                } finally {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
            }

            Log2.logAt(Log2.debugLevel, new StringBuilder("Message queue size ").append(messageSender.messageQueue.size()).toString());

            // An empty queue also clears the bounce list, so bounces do not carry over once
            // everything has been handled.
            if (messageSender.messageQueue.size() == 0) {
                messageSender.bouncedUuids.clear();
                messageSender.sleepWithReason("No message in queue");
            }

            Log2.logAt(Log2.debugLevel, "xxxxxxxxxxxxxxxxxxxxxxxxx");
            Log2.logAt(Log2.debugLevel, new StringBuilder("Message queue size ").append(messageSender.messageQueue.size()).toString());
            Log2.logAt(Log2.debugLevel, new StringBuilder("bouncedUuidList queue size ").append(messageSender.bouncedUuids.size()).toString());
            Log2.logAt(Log2.debugLevel, "xxxxxxxxxxxxxxxxxxxxxxxxx");

            // every queued message has bounced: wait before trying again
            if (messageSender.bouncedUuids.size() != 0 && messageSender.messageQueue.size() == messageSender.bouncedUuids.size()) {
                // Clearing the list before sleeping means every bounced message gets fresh
                // attempts on the next pass.
                Log2.logAt(Log2.debugLevel, new StringBuilder("bouncedMessagesList queue size ").append(messageSender.bouncedUuids.size()).toString());
                messageSender.bouncedUuids.clear();
                messageSender.sleepWithReason("Message queue size == bouncedMessagesList, wait for next cycle");
            }

            Iterator<SecureMessage> iterator = messageSender.messageQueue.iterator();

            while(iterator.hasNext()) {
                final SecureMessage secureMessage = iterator.next();

                Log2.logAt(Log2.infoLevel, new StringBuilder("MS_GR  ActualSend starts for message ").append(secureMessage.getUuid()).toString());

                // retry window in minutes
                int retryWindowMinutes = AppPreferences.getInstance().getInt(720, "MessagingSettings.retryTimeWindow");
                // With the default window of 720 minutes the limit is 720 * 60 * 1000 = 43,200,000
                // ms, so a message sent more than 12 hours ago is finished with status 1 instead
                // of being sent.
                if (System.currentTimeMillis() > secureMessage.getSentDate().getTime() + retryWindowMinutes * 60 * 1000) {
                    Log2.logAt(Log2.debugLevel, new StringBuilder("MS_GR ActualSend too old message, timestamp is ").append(secureMessage.getSentDate()).append(" and timewindow is [minutes] ").append(retryWindowMinutes).toString());
                    messageSender.finishWithStatus(secureMessage, 1);
                } else {
                    (new MessageSendTask(secureMessage, messageSender)).execute();
                }
            }
        }
    }

    private void enqueue(SecureMessage msg) {
        if (this.messageQueue.add(msg)) {
            Log2.logAt(Log2.infoLevel, new StringBuilder(" Msg added to message sender queue : Uuid == ").append(msg.getUuid()).append(" istech == ").append(msg.isTech()).append(" Seq == ").append(msg.getSequence()).append(" mimeType ").append(msg.getMimeType()).toString());
        }
    }

    /**
     * Sets the version on each stored plain message whose recipient equals phoneNumber and writes
     * it back through HistoryCache; other MIME types keep their version. If the cursor is null,
     * the calling thread sleeps until woken and nothing is changed.
     */
    private void downgradeMessagesFor(int version, String phoneNumber) {
        ArrayList<SecureMessage> secureMessages = new ArrayList<>();

        Cursor c = HistoryCache.getInstance().getCursorByType(2);
        if (c == null) {
            sleepWithReason("DB LOCKED");
        } else {
            // A fresh cursor starts before the first row, so moveToNext visits every row.
            while (c.moveToNext()) {
                MessageEntry entry = (MessageEntry) HistoryEntry.fromCursor(c);
                int status = SecureMessage.STATUS_NONE;
                SecureMessage secureMessage = SecureMessage.fromReceived(entry);

                if (secureMessage.getRecipient().equals(phoneNumber)) {
                    secureMessages.add(secureMessage);
                }
            }
            if (!c.isClosed()) {
                c.close();
            }
        }

        for (SecureMessage secureMessage : secureMessages) {
            if (secureMessage.getMimeType().equals("application/vnd.privatewave.plain_message")) {
                secureMessage.setVersion(version);
                HistoryCache.getInstance().updateMessageStatus(secureMessage, version);
            }
        }
    }

    /**
     * Takes the stored sequence in slot 1, adds one and saves it back: a stored 41 gives this
     * message 42 and stores 42. A message queued again on a later pass takes a new number.
     */
    private void incrementSendCounter(SecureMessage message) {
        int newSeqNum = ConfigStore.getSequenceNumber(1) + 1;
        message.setSequence(newSeqNum);
        int seq = message.getSequence();
        ConfigStore.setSequenceNumber(seq, 1);
    }

    /**
     * True unless the type matches one of these nine system and group-event types, ignoring case.
     */
    private static boolean isUserContentType(String str) {
        return !(str.equalsIgnoreCase("application/vnd.privatewave.plain_message") ||
                 str.equalsIgnoreCase("application/vnd.privatewave.service_message") ||
                 str.equalsIgnoreCase("application/vdn.privatewave.waiting_for_decryption") ||
                 str.equalsIgnoreCase("application/vnd.privatewave.message_group_added_person") ||
                 str.equalsIgnoreCase("application/vnd.privatewave.message_group_deleted_person") ||
                 str.equalsIgnoreCase("application/vnd.privatewave.message_groupchat_deleted") ||
                 str.equalsIgnoreCase("application/vnd.privatewave.message_group_Admin_changed") ||
                 str.equalsIgnoreCase("application/vnd.privatewave.message_group_user_left") ||
                 str.equalsIgnoreCase("application/vnd.privatewave.message_group_created"));
    }

    /**
     * Ends retries for a message. It leaves the queue and the bounce list, and a plain message
     * raises an error notification. The status is stored as incoming status for group messages and
     * as failed otherwise.
     */
    private void finishWithStatus(SecureMessage message, int status) {
        this.retryCounter = 0;
        this.removeFromQueue(message);
        this.removeFromBounceList(message);
        if (message.getMimeType().equals("application/vnd.privatewave.plain_message")) {
            NotificationHelper.getInstance().showMessageErrorNotification(message);
        }

        if (message.isGroupMessage()) {
            HistoryCache.getInstance().updateIncomingStatus(message, status);
        } else {
            HistoryCache.getInstance().markMessageFailed(message, status);
        }
    }

    private void removeFromQueue(SecureMessage message) {
        if (this.messageQueue.remove(message)) {
            Log2.logAt(Log2.infoLevel, new StringBuilder(" Msg removed from message sender queue : Uuid == ").append(message.getUuid()).toString());
        }
    }

    private void removeFromBounceList(SecureMessage message) {
        if (this.bouncedUuids.remove(message.getUuid())) {
            Log2.logAt(Log2.debugLevel, new StringBuilder("removed to bounce list Uuid == ").append(message.getUuid()).toString());
        }
    }

    /**
     * Blocks the calling thread, which may be the send loop or a callback thread, until wakeUp; an
     * interruption is logged and the method returns as if woken.
     */
    private void sleepWithReason(String reason) {
        Log2.logAt(Log2.infoLevel, "[Sleep zZzZz] " + reason);
        synchronized (this.lock) {
            try {
                this.lock.wait();
            } catch (Throwable th) {
                Log2.logError("Thread Interrupted", th);
            }
        }
    }

    @Override
    public final void onKeyDownloaded(KeyRequest keyRequest, KeyServerResponse keyServerRequest) {
        // A downloaded key moves matching plain messages to version 2 before the loop is woken to
        // send them.
        this.downgradeMessagesFor(2, keyRequest.getCallerId());
        this.wakeUp("Got a public key");
    }

    @Override
    public final void onPinCleared() {
        // Saving or clearing the PIN removes message and missed-call notifications.
        NotificationHelper.getInstance().clearMessageNotifications();
        NotificationHelper.getInstance().cancelMissedCallNotifications();
    }

    @Override
    public final void onPinSaved(String reason) {
        NotificationHelper.getInstance().clearMessageNotifications();
        NotificationHelper.getInstance().cancelMissedCallNotifications();
    }

    @Override
    public final void onKeyPublished(KeyPair2 keyPair, KeyServerResponse keyServerResponse) {
        this.wakeUp("New keypair uploaded");
    }

    @Override
    public final void onKeyDownloadError(KeyRequest keyRequest, int errorCode, String errorText, Exception exception) {
        // Only a 404 is acted on: matching plain messages drop to version 1 and the loop is woken
        // to send them, while other errors are ignored.
        if (errorCode == 404) {
            this.downgradeMessagesFor(1, keyRequest.getCallerId());
            this.wakeUp("Got a 404 from keyserver - downgrade messages (if any) to CLEAN and send");
        }
    }

    @Override
    public final void onPinStored(String str) {
    }

    @Override
    public final void onKeyPublishError(KeyPair2 keyPair2, int i, String str, Exception exc) {
    }

    /**
     * Called with a failure code for one message. The first switch handles key and server states,
     * requesting or publishing keys and sleeping until woken. The second part then settles the
     * message's fate from transientFailure and the same code.
     */
    public final void handleSendFailure(SecureMessage message, boolean transientFailure, int code) {
        Log2.logAt(Log2.infoLevel, new StringBuilder("MS_GR SEC_MSG MessageSender onSendFailed for ").append(message.getUuid()).toString());

        // key problems trigger a key request or upload and then wait until woken up
        switch (code) {
            // Codes 9 and 13 request the recipient's key and code 10 publishes a new key pair,
            // only when the key database is open; the thread then waits.
            case 9:
                if (KeyManager2.getInstance().isDatabaseOpen()) {
                    KeyManager2.getInstance().requestKey(message.getRecipient());
                }
                this.sleepWithReason("MS_GR Invalid recipient key, ask for updated key");
                break;
            case 10:
                if (KeyManager2.getInstance().isDatabaseOpen()) {
                    KeyManager2.getInstance().createAndPublishKey();
                }
                this.sleepWithReason("MS_GR Invalid sender key, upload new keypair");
                break;
            case 12:
                Log2.logAt(Log2.infoLevel, "Downgrade message " + message);
                // Code 12 lowers the message to version 1 and stores it without sleeping.
                message.setVersion(1);
                HistoryCache.getInstance().updateMessageStatus(message, 1);
                break;
            case 13:
                if (KeyManager2.getInstance().isDatabaseOpen()) {
                    KeyManager2.getInstance().requestKey(message.getRecipient());
                }
                this.sleepWithReason("MS_GR Recipient key revoked, ask for updated key");
                break;
            case 14:
                this.sleepWithReason("MS_GR Server in maintenance mode");
                break;
        }

        // Non-transient failures end the message: codes 5, 6, 7 and 8 map to statuses 2, 3, 5 and
        // 4, and any other code to 99.
        if (!transientFailure) {
            switch (code) {
                case 5:
                    this.finishWithStatus(message, 2);
                    break;
                case 6:
                    this.finishWithStatus(message, 3);
                    break;
                case 7:
                    this.finishWithStatus(message, 5);
                    break;
                case 8:
                    this.finishWithStatus(message, 4);
                    break;
                default:
                    this.finishWithStatus(message, 99);
                    break;
            }
        } else if (code == 11) {
            // Transient code 11 asks for the recipient's key and waits for it instead of counting
            // a retry.
            Log2.logAt(Log2.infoLevel, "MS_GR OnSendFailed - send a key request for recipient...");
            if (KeyManager2.getInstance().isDatabaseOpen()) {
                KeyManager2.getInstance().requestKey(message.getRecipient());
            }
            this.sleepWithReason("MS_GR Wait for a public key from Server");
        } else {
            // Below five the message simply stays for the next pass; the fifth consecutive
            // transient failure (counter 5) bounces it and removes it from the queue.
            this.retryCounter++;
            if (this.retryCounter < 5) {
                Log2.logAt(Log2.infoLevel, new StringBuilder("MS_GR OnSendFailed - another retry with retryCounter at ").append(this.retryCounter).toString());
            } else {
                if (code == 7) {
                    Log2.logAt(Log2.infoLevel, "MS_GR OnSendFailed - send a key request for recipient...");
                    if (KeyManager2.getInstance().isDatabaseOpen()) {
                        KeyManager2.getInstance().requestKey(message.getRecipient());
                    }
                }

                Log2.logAt(Log2.infoLevel, "MS_GR Got max_retry limit - remove from sendQueue and add to bouncedMessagesList");
                // The contains check keeps each UUID on the bounce list only once.
                if (!this.bouncedUuids.contains(message.getUuid()) && this.bouncedUuids.add(message.getUuid())) {
                    Log2.logAt(Log2.infoLevel, new StringBuilder("Added to bounce list Uuid == ").append(message.getUuid()).append(" istech == ").append(message.isTech()).append(" Seq == ").append(message.getSequence()).append(" mimeType ").append(message.getMimeType()).toString());
                }
                removeFromQueue(message);
            }
        }

    }

    /**
     * A sent message leaves the queue, the bounce list and the pending list and is marked sent;
     * the loop is then woken for the next pass.
     */
    public final void handleSendSuccess(SecureMessage message) {
        if (message.isTech()) {
            Log2.logAt(Level.INFO, new StringBuilder("cprdalserver ").append(message.getSequence()).append(" send successfully").toString());
            Level level = Log2.infoLevel;
            CallUtils.appendAndLog(new StringBuilder("MS_GR SEC_MSG tech sent successfully : \n\n *** TECH MESSAGE  *** \n with uuid :").append(message.getUuid()).append("\n").append(message.getMimeType()).append("\n for ").append(message.getBody()).append("\n seq: ").append(message.getSequence()), "\n\n", level);
        } else {
            Log2.logAt(Log2.infoLevel, new StringBuilder("MS_GR SEC_MSG message sent successfully : \n\n *** SECURE MESSAGE  *** \n with uuid :").append(message.getUuid()).append("\n seq: ").append(message.getSequence()).append("\n\n").toString());
        }

        this.retryCounter = 0;
        this.removeFromQueue(message);
        this.removeFromBounceList(message);
        HistoryCache.getInstance().removePendingByUuid(message.getUuid());
        HistoryCache.getInstance().markMessageSent(message);
        wakeUp("onSendSuccessfully");
    }

    /**
     * notify releases one thread waiting on the lock, and the retry counter is reset inside the
     * same block.
     */
    final void wakeUp(String reason) {
        synchronized (this.lock) {
            Log2.logAt(Log2.infoLevel, "[WakeUp :-@] " + reason);
            this.lock.notify();
            this.retryCounter = 0;
        }

    }

    @Override
    public final void onPinUnlocked() {
        this.wakeUp("User has inserted valid pin");
    }

    @Override
    public final void onConnectionError(int errorCode, Exception exception, String errorText) {
    }


}
