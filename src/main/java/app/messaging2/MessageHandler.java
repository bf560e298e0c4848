/*
 * Processes incoming secure messages and produces the technical replies they require.
 * handleIncomingMessage parses raw data into a SecureMessage and discards stale sequence numbers
 * using counters in ConfigStore. It then applies the message to group storage and HistoryCache
 * according to its MIME type, and finally acts on its decrypt status. Messages that cannot be
 * decrypted yet are parked in a cache: .message files when a PIN is set, an in-memory list
 * otherwise. parseCachedMessages retries them when a key arrives or the PIN is unlocked. Receipt,
 * read and decryption-failed replies go into HistoryCache through sendOutgoingMessage, which then
 * wakes the MessageSender.
 */
package app.messaging2;

import app.callback2.GroupChatManager;
import app.config.ConfigStore;
import app.config.SipAccountSettings;
import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.context.AppPreferences;
import app.crash.SipSettingsHelper;
import app.dialog.NotificationHelper;
import app.executor.ExecutorManager;
import app.executor.NamedTask;
import app.keymanager.KeyManager2;
import app.keymanager.KeyManagerListener;
import app.keymanager.KeyRequest;
import app.keymanager.KeyServerResponse;
import app.log.Log2;
import app.storage.GroupRepository;
import app.storage.PinManager;
import pin.ContactChangeListener;
import crypto.KeyPair2;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;

import net.sqlcipher.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Singleton that listens for PIN changes and key-server results. Both registrations happen in the
 * private constructor, so the first getInstance call wires it up.
 */
public final class MessageHandler implements ContactChangeListener, KeyManagerListener {
    /**
     * Directory for persisted undecryptable messages, fixed once at class load from the
     * application's files directory. Each message is stored inside it as <uuid>.message.
     */
    private static final String cacheDir = PrivateDroidApplication.getContext().getFilesDir() + "cache" + File.separator;
    private static MessageHandler instance;
    /**
     * Raw text of undecryptable messages kept only in memory while no PIN is set. It is lost when
     * the process ends and emptied by clearCache.
     */
    private final ArrayList<String> volatileCache = new ArrayList<>();
    private final MessageSender messageSender;
    /**
     * Holds the list of missing incoming sequence numbers; the sequence counters themselves are
     * reached through static ConfigStore methods.
     */
    private final ConfigStore sequenceManager;

    /**
     * Checks only the store that matches the current PIN state, and messages in the other store
     * are not counted. With a PIN it reads every cached file in full just to count them; without
     * one it checks the in-memory list.
     */
    public final boolean isCacheEmpty() {
        boolean isEmpty = false;
        if (PinManager.getInstance().hasPin()) {
            if (readCachedMessages().size() == 0) {
                isEmpty = true;
            }
            return isEmpty;
        }
        if (volatileCache.size() == 0) {
            isEmpty = true;
        }
        return isEmpty;
    }

    /**
     * Lazily creates the single instance without synchronization; creating it also registers it as
     * a PIN and key-manager listener.
     */
    public static MessageHandler getInstance() {
        if (instance == null) {
            instance = new MessageHandler();
        }
        return instance;
    }

    /**
     * Any downloaded key triggers a retry of all cached messages, not only those waiting for that
     * key. The retry is skipped when the response caller id is the literal "601" or when nothing
     * is cached.
     */
    @Override
    public final void onKeyDownloaded(KeyRequest keyDownloadedRequest, KeyServerResponse keyServerResponse) {
        if (!isCacheEmpty() && !keyServerResponse.getCallerId().equals("601")) {
            parseCachedMessages();
        }
    }

    @Override
    public final void onKeyDownloadError(KeyRequest keyDownloadedRequest, int code, String text, Exception origException) {
        // Only error codes 404 and 412 purge messages. Other errors leave both caches untouched,
        // so a later download can still decrypt them.
        if (code == 404 || code == 412) {
            synchronized (this) {
                // A message matches when its sender equals the failed request's caller id and its
                // session key equals the request's key id. Each match gets a decryption-failed
                // reply and its file is removed.
                Iterator it = readCachedMessages().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    String str = (String) it.next();
                    // A cached entry that fails to parse is logged and left in place.
                    try {
                        SecureMessage decryptedMessage = new SecureMessage(str);
                        if (keyDownloadedRequest.getCallerId().equals(decryptedMessage.getSender()) && keyDownloadedRequest.getKeyId().equals(decryptedMessage.getSessionKey())) {
                            sendDecryptionFailedNotification(decryptedMessage);
                            deleteCachedFile(decryptedMessage);
                        }
                    } catch (XmlPullParserException e) {
                        Log2.logError("SEC_MSG Unable to parse message", e);
                    } catch (IOException e) {
                        Log2.logError("SEC_MSG Unable to parse message", e);
                    }
                }
                // The in-memory list is scanned the same way. Matches are dropped through the
                // iterator, so the loop can continue without a ConcurrentModificationException.
                it = volatileCache.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    String str2 = (String) it.next();
                    try {
                        SecureMessage decryptedMessage2 = new SecureMessage(str2);
                        if (keyDownloadedRequest.getCallerId().equals(decryptedMessage2.getSender()) && keyDownloadedRequest.getKeyId().equals(decryptedMessage2.getSessionKey())) {
                            sendDecryptionFailedNotification(decryptedMessage2);
                            it.remove();
                        }
                    } catch (XmlPullParserException e2) {
                        Log2.logError("SEC_MSG Unable to parse message", e2);
                    } catch (IOException e3) {
                        Log2.logError("SEC_MSG Unable to parse message", e3);
                    }
                }
            }
            return;
        }
    }

    /**
     * Both final fields are set before the instance registers as a listener, so callbacks that
     * arrive right after registration find them ready.
     */
    private MessageHandler() {
        ConfigStore configStore = AppPreferences.getInstance().getSettingsManager().getConfigStore();
        sequenceManager = configStore;
        MessageSender messageSender = new MessageSender();
        this.messageSender = messageSender;
        pin.PinManager.getInstance().addListener(this);
        KeyManager2.getInstance().addListener(this);
    }

    /**
     * Called when a PIN is saved or cleared: deletes the files in the cache directory and empties
     * the in-memory list, discarding parked messages.
     */
    private synchronized void clearCache() {
        File f = new File(cacheDir);
        if (f.listFiles() != null) {
            for (File file : f.listFiles()) {
                file.delete();
            }
            this.volatileCache.clear();
        }
    }

    /**
     * Removes the message's <uuid>.message file if present. A missing file, as for messages held
     * only in memory, makes this a no-op.
     */
    private static void deleteCachedFile(SecureMessage secureMessage) {
        File f = new File(cacheDir + secureMessage.getUuid() + ".message");
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Returns the text of each cached .message file in the order FileAgeComparator gives; a
     * directory that cannot be listed yields an empty list. Each line read is followed by two
     * newline characters, so a file with lines A and B becomes "A\n\nB\n\n". A file that cannot be
     * opened or read is logged and skipped. Any other throwable closes the streams and propagates.
     */
    private static ArrayList<String> readCachedMessages() {
        ArrayList<String> messagesData = new ArrayList<>();
        File f = new File(cacheDir);
        ArrayList<File> files = null;
        File[] files2 = f.listFiles(new MessageFileFilter());
        if (files2 == null) {
            files = new ArrayList<>();
        } else {
            Arrays.sort(files2, new FileAgeComparator());
            files = new ArrayList<>(Arrays.asList(files2));
        }
        for (File messageFile : files) {
            Reader is = null;
            BufferedReader br = null;
            try {
                Log2.logAt(Log2.debugLevel, "Reading from cache " + messageFile.getName());
                is = new FileReader(messageFile);
                br = new BufferedReader(is);
                StringBuilder buffer = new StringBuilder();
                while (true) {
                    String readLine = br.readLine();
                    String s = readLine;
                    if (readLine == null) {
                        break;
                    }
                    buffer.append(s);
                    buffer.append('\n');
                    buffer.append('\n');
                }
                br.close();
                is.close();
                messagesData.add(buffer.toString());
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            } catch (FileNotFoundException e2) {
                Throwable th2 = e2;
                Log2.logError("Unable to read encrypted message", th2);
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e3) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e3) {
                    }
                }
            } catch (IOException e4) {
                Throwable th3 = e4;
                Log2.logError("Unable to read encrypted message", th3);
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e5) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e5) {
                    }
                }
            } catch (Throwable th4) {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e6) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e7) {
                    }
                }
                throw th4;
            }
        }
        return messagesData;
    }

    /**
     * Where a message is parked depends on the PIN. With a PIN, the raw text is written to
     * <uuid>.message, replacing any earlier file for the same uuid. Without one, it is appended to
     * the in-memory list, so a message saved twice appears there twice.
     */
    private void saveEncryptedMessage(SecureMessage decryptedMessage) {
        if (PinManager.getInstance().hasPin()) {
            Log2.logAt(Level.INFO, new StringBuilder("SEC_MSG save encrypt message on cache : file *.message : with uuid: ").append(decryptedMessage.getUuid()).toString());
            FileOutputStream fos = null;
            OutputStreamWriter writer = null;
            try {
                File f = new File(cacheDir + decryptedMessage.getUuid() + ".message");
                f.mkdirs();
                if (f.exists()) {
                    f.delete();
                }
                fos = new FileOutputStream(f);
                writer = new OutputStreamWriter(fos);
                // The raw received text is stored rather than a decrypted form, so
                // parseCachedMessages can rebuild the SecureMessage from it later.
                writer.write(decryptedMessage.getRawText());
                writer.close();
                fos.close();
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            } catch (IOException e2) {
                Throwable th = e2;
                Log2.logError("SEC_MSG Unable to save encrypted message", th);
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e3) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e3) {
                    }
                }
            } catch (Throwable th2) {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e4) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e5) {
                    }
                }
                throw th2;
            }
        } else {
            Log2.logAt(Level.INFO, new StringBuilder("SEC_MSG save encrypt message on volatile cache : with uuid: ").append(decryptedMessage.getUuid()).toString());
            this.volatileCache.add(decryptedMessage.getRawText());
        }
    }

    /**
     * Tech messages never get a failure reply. The reply itself is marked tech, so one failure
     * notification cannot trigger another.
     */
    private void sendDecryptionFailedNotification(SecureMessage decryptedMessageWithUUID) {
        if (!decryptedMessageWithUUID.isTech()) {
            Log2.logAt(Log2.infoLevel, new StringBuilder("MS_GR Send decryption failed notification for message ").append(decryptedMessageWithUUID.getUuid()).toString());
            // Builds a version-1 reply addressed to the original sender, with the original
            // message's uuid as its body. Group uuid and name are carried only for group messages.
            SecureMessage decryptionFailedNotification = new SecureMessage(1);
            AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getClass();
            decryptionFailedNotification.setSender(SipAccountSettings.getUserName());
            decryptionFailedNotification.setRecipient(decryptedMessageWithUUID.getSender());
            decryptionFailedNotification.setBody(decryptedMessageWithUUID.getUuid());
            if (decryptedMessageWithUUID.isGroupMessage()) {
                decryptionFailedNotification.setGroupUuid(decryptedMessageWithUUID.getGroupUuid());
                decryptionFailedNotification.setGroupName(decryptedMessageWithUUID.getGroupName());
            }
            this.sequenceManager.getClass();
            // The reply takes the next outgoing sequence, one past the value stored under argument
            // 1; this method does not store the new value itself.
            decryptionFailedNotification.setSequence(ConfigStore.getSequenceNumber(1) + 1);
            decryptionFailedNotification.setMimeType("application/vdn.privatewave.decryption_failed_notification");
            decryptionFailedNotification.setOutgoing(false);
            decryptionFailedNotification.markAsTech();
            sendOutgoingMessage(decryptionFailedNotification);
            // The original message is kept in history with its body replaced by the localized
            // decryption-failed text, so the user sees a placeholder instead of nothing.
            decryptedMessageWithUUID.getPayload().setBody(PrivateDroidApplication.getContext().getString(R.string.MESSAGE_BODY_DECRYPTION_FAILED));
            HistoryCache.getInstance().insertMessage(decryptedMessageWithUUID);
            return;
        }
        Log2.logAt(Log2.infoLevel, "MS_GR SEC_MSG sendDecriptionFailedNotification error  ");
    }

    /**
     * Acknowledges a non-tech message with a version-1 tech message sent to its sender, with the
     * message uuid as body. Unlike the failure reply, group uuid and name are copied even for
     * one-to-one messages.
     */
    private void sendReceiptNotification(SecureMessage secureMessage) {
        if (!secureMessage.isTech()) {
            Log2.logAt(Log2.infoLevel, new StringBuilder("MS_GR \n Send receipt notification for message ").append(secureMessage.getUuid()).toString());
            SecureMessage receiptNotification = new SecureMessage(1);
            AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getClass();
            receiptNotification.setSender(SipAccountSettings.getUserName());
            receiptNotification.setRecipient(secureMessage.getSender());
            receiptNotification.setGroupUuid(secureMessage.getGroupUuid());
            receiptNotification.setGroupName(secureMessage.getGroupName());
            receiptNotification.setBody(secureMessage.getUuid());
            this.sequenceManager.getClass();
            receiptNotification.setSequence(ConfigStore.getSequenceNumber(1) + 1);
            receiptNotification.setMimeType("application/vnd.privatewave.receipt_notification");
            receiptNotification.setOutgoing(false);
            receiptNotification.markAsTech();
            sendOutgoingMessage(receiptNotification);
            return;
        }
        Log2.logAt(Log2.infoLevel, "MS_GR SEC_MSG sendReceiptNotif error  ");
    }

    /**
     * Returns the body of the latest history entry for the uuid only while it still counts as
     * unread, otherwise null. Expiry is checked only when message expiry is enabled or no PIN is
     * set; otherwise the body is returned. An entry counts as read once its read_timestamp is
     * nonzero and the configured minutes have passed, unless its status is 4. Example: read at
     * 10:00 with 5 expiry minutes gives the body at 10:03 and null at 10:07.
     */
    public final String getMessageBodyIfUnread(String uuid) {
        Cursor entryCursor = HistoryCache.getInstance().queryLatestByUuid(uuid);
        String body = null;
        if (entryCursor != null) {
            MessageEntry messageEntry;
            // Only the first row of the first query is converted, and the cast assumes that entry
            // is a MessageEntry.
            if (entryCursor.moveToFirst()) {
                messageEntry = (MessageEntry) HistoryEntry.fromCursor(entryCursor);
            } else {
                messageEntry = null;
            }
            if (messageEntry != null) {
                SecureMessage decryptedMessage = SecureMessage.fromReceived(messageEntry);
                this.sequenceManager.getClass();
                boolean isRead;
                if (ConfigStore.isMessageExpiryEnabled() || !PinManager.getInstance().hasPin()) {
                    // A second query for the same uuid drives the expiry check. If it returns no
                    // rows, isRead stays true and the body is withheld.
                    Cursor markedMessages = HistoryCache.getInstance().queryLatestByUuid(decryptedMessage.getUuid());
                    isRead = true;
                    while (markedMessages.moveToNext()) {
                        HistoryEntry markedEntry = HistoryEntry.fromCursor(markedMessages);
                        long lastRead = markedMessages.getLong(markedMessages.getColumnIndexOrThrow("read_timestamp"));
                        // A row with no read timestamp, or a MessageEntry with status 4, ends the
                        // scan as unread.
                        if (lastRead == 0L || markedEntry instanceof MessageEntry && ((MessageEntry) markedEntry).getStatus() == 4) {
                            isRead = false;
                            break;
                        }
                        Date lastReadDate = new Date(lastRead);
                        Calendar calc = Calendar.getInstance();
                        calc.setTime(lastReadDate);
                        this.sequenceManager.getClass();
                        // Calendar field 12 is Calendar.MINUTE, so this adds the expiry minutes to
                        // the read time.
                        calc.add(12, ConfigStore.getMessageExpiryMinutes());
                        // Each later row overwrites the result, so when nothing stops the loop
                        // early, the last row checked decides.
                        isRead = Calendar.getInstance().after(calc);
                    }
                    if (!markedMessages.isClosed()) {
                        markedMessages.close();
                    }
                } else {
                    isRead = false;
                }
                if (isRead) {
                    // Once expired, the entry is unmarked in history, but only if it still has a
                    // body.
                    if (messageEntry.getBody() != null) {
                        HistoryCache.getInstance().setMarked(messageEntry.getUuid(), false);
                    }
                } else {
                    body = messageEntry.getBody();
                }
            }
        }
        // The first cursor is closed whichever branch was taken.
        if (entryCursor != null && !entryCursor.isClosed()) {
            entryCursor.close();
        }
        return body;
    }

    /**
     * Entry point for raw incoming message data. Processing stops early when messaging is
     * disabled, when parsing throws IOException or XmlPullParserException, or when the sequence
     * check discards the message. Otherwise the MIME type decides the history and group updates.
     * The decrypt status then decides whether to reply with a failure, park the message and
     * request its key, or just park it.
     */
    public final void handleIncomingMessage(String rawMessageData) {
        AppPreferences.getInstance().getSettingsManager().getSipSettings();
        if (!SipSettingsHelper.isMessagingEnabled()) {
            return;
        }
        SecureMessage decryptedMessage;
        int decryptStatus;
        try {
            // Without a PIN, the key and history databases may not be open yet, so they are opened
            // here before the message is decrypted and stored.
            if (!PinManager.getInstance().hasPin()) {
                if (!KeyManager2.getInstance().isDatabaseOpen()) {
                    KeyManager2.getInstance().initKeyPair();
                }
                if (!HistoryCache.getInstance().isDatabaseOpen()) {
                    HistoryCache.getInstance().openDatabase();
                }
            }
            decryptedMessage = new SecureMessage(rawMessageData);
            decryptedMessage.setOutgoing(true);
            Log2.logAt(Log2.infoLevel, "MS_GR  Received xml message \n\n " + decryptedMessage.describeMetadata());
            this.sequenceManager.getClass();
            Log2.logAt(Log2.infoLevel, "MS_GR " + ("stored sequence " + ConfigStore.getSequenceNumber(2)));
            // The counter read with argument 2 holds the last accepted incoming sequence. A
            // nonzero sequence at or below it marks a stale or repeated message.
            if (decryptedMessage.getSequence() != 0 && decryptedMessage.getSequence() <= ConfigStore.getSequenceNumber(2)) {
                // an old sequence number is only accepted if it was recorded as missing
                if (this.sequenceManager.isSequenceMissing(decryptedMessage.getSequence())) {
                    Log2.logAt(Log2.debugLevel, "MS_GR  \n    [MessageHandler] Sequence " + decryptedMessage.getSequence() + " was Missing. Accept the incoming message with UUID : " + decryptedMessage.getUuid() + " \n and remove message sequence from missing sequences");
                    this.sequenceManager.removeMissingSequence(decryptedMessage.getSequence());
                } else {
                    Log2.logAt(Log2.warningLevel, "MS_GR  \n  [MessageHandler] Discarding message with UUID : " + decryptedMessage.getUuid() + "\n SEQUENCE : " + decryptedMessage.getSequence() + " - invalid sequence number");
                    return;
                }
            } else if (decryptedMessage.getSequence() == 0) {
                Log2.logAt(Log2.infoLevel, "MS_GR  \n [MessageHandler] Accept the incoming message and reset the sequenceNumber");
                this.sequenceManager.getClass();
                ConfigStore.resetSequence();
            } else {
                this.sequenceManager.getClass();
                int lastSequence = ConfigStore.getSequenceNumber(2);
                // A forward jump records the skipped numbers as missing so they can still be
                // accepted later. Example: a stored 10 and an incoming 14 give a count of 4, and
                // the loop adds 11, 12 and 13. A jump of exactly one adds nothing. A jump of 50 or
                // more records nothing but still moves the counter.
                int missedSequencesCount = decryptedMessage.getSequence() - lastSequence;
                if (missedSequencesCount > 1 && missedSequencesCount < 50) {
                    ArrayList<String> missingSequencesTemp = new ArrayList<>();
                    do {
                        missedSequencesCount--;
                        missingSequencesTemp.add(String.valueOf(decryptedMessage.getSequence() - missedSequencesCount));
                    } while (missedSequencesCount > 1);
                    this.sequenceManager.addMissingSequences(missingSequencesTemp);
                }
                Log2.logAt(Log2.debugLevel, "MS_GR  \n [MessageHandler] Accept the incoming message with UUID : " + decryptedMessage.getUuid() + "\n and save the sequenceNumber " + decryptedMessage.getSequence());
                int sequence = decryptedMessage.getSequence();
                this.sequenceManager.getClass();
                // The incoming sequence becomes the new stored value, so the next message must
                // exceed it or be on the missing list.
                ConfigStore.setSequenceNumber(sequence, 2);
            }
            // Read before the MIME dispatch, so the receipt check and the final status handling
            // see the same value.
            decryptStatus = decryptedMessage.getDecryptStatus();
            // Maps the MIME type to an internal type code. An unknown MIME type keeps -1 and
            // reaches the default branch, which only logs; the decrypt status is still handled
            // afterwards.
            int type = -1;
            switch (decryptedMessage.getMimeType()) {
                case "application/vdn.privatewave.decryption_failed_notification":
                    type = 17;
                    break;
                case "application/vdn.privatewave.delete_single_message_notification":
                    type = 18;
                    break;
                case "application/vdn.privatewave.waiting_for_decryption":
                    type = 14;
                    break;
                case "application/vnd.privatewave.message_group_Admin_changed":
                    type = 10;
                    break;
                case "application/vnd.privatewave.message_group_added_person":
                    type = 7;
                    break;
                case "application/vnd.privatewave.message_group_add":
                    type = 4;
                    break;
                case "application/vnd.privatewave.message_group_admin":
                    type = 5;
                    break;
                case "application/vnd.privatewave.message_group_created":
                    type = 6;
                    break;
                case "application/vnd.privatewave.message_group_deleted_person":
                    type = 8;
                    break;
                case "application/vnd.privatewave.message_group_disabled":
                    type = 2;
                    break;
                case "application/vnd.privatewave.message_group_exit":
                    type = 3;
                    break;
                case "application/vnd.privatewave.message_group_server_deleted":
                    type = 0;
                    break;
                case "application/vnd.privatewave.message_group_user_deleted_from_server":
                    type = 1;
                    break;
                case "application/vnd.privatewave.message_group_user_left":
                    type = 11;
                    break;
                case "application/vnd.privatewave.message_groupchat_deleted":
                    type = 9;
                    break;
                case "application/vnd.privatewave.plain_message":
                    type = 12;
                    break;
                case "application/vnd.privatewave.read_notification":
                    type = 15;
                    break;
                case "application/vnd.privatewave.receipt_notification":
                    type = 16;
                    break;
                case "application/vnd.privatewave.service_message":
                    type = 13;
                    break;
                case "application/vnd.privatewave.hangup_notification":
                    type = 19;
                    break;
            }
            // failures while applying group updates are ignored
            switch (type) {
                // Group removed on the server: the group is deactivated and the list refreshed.
                // The message is stamped with the id and name from its JSON body, then stored and
                // shown.
                case 0:
                    try {
                        JSONObject jsonObject = new JSONObject(decryptedMessage.getBody());
                        long groupId = Long.parseLong(jsonObject.getString("id"));
                        String groupName = jsonObject.getString("name");
                        GroupRepository.getInstance().deactivateGroup(groupId);
                        GroupChatManager.getInstance().getGroups();
                        decryptedMessage.setGroupUuid(groupId);
                        decryptedMessage.setGroupName(groupName);
                        HistoryCache.getInstance().markMessageOutgoing(decryptedMessage);
                        NotificationHelper.getInstance().showGroupMessageNotification(decryptedMessage);
                    } catch (Exception ignored) {
                    }
                    break;
                // A user removed from the server: the group's contacts are updated from the
                // "contacts" array, then the message is stamped, stored and shown as in case 0.
                case 1:
                    try {
                        JSONObject jsonObject = new JSONObject(decryptedMessage.getBody());
                        long groupId = Long.parseLong(jsonObject.getString("id"));
                        String groupName = jsonObject.getString("name");
                        JSONArray members = jsonObject.getJSONArray("contacts");
                        GroupRepository.getInstance().updateContacts(groupId, members);
                        GroupChatManager.getInstance().getGroups();
                        decryptedMessage.setGroupUuid(groupId);
                        decryptedMessage.setGroupName(groupName);
                        HistoryCache.getInstance().markMessageOutgoing(decryptedMessage);
                        NotificationHelper.getInstance().showGroupMessageNotification(decryptedMessage);
                    } catch (Exception ignored) {
                    }
                    break;
                // Group disabled: only deactivates the group and refreshes the list; the message
                // itself is not stored or shown.
                case 2:
                    try {
                        long groupId = Long.parseLong(new JSONObject(decryptedMessage.getBody()).getString("id"));
                        GroupRepository.getInstance().deactivateGroup(groupId);
                        GroupChatManager.getInstance().getGroups();
                    } catch (Exception ignored) {
                    }
                    break;
                // Group exit: updates contacts from the body's "contacts" array without storing or
                // showing the message.
                case 3:
                    try {
                        JSONObject jsonObject = new JSONObject(decryptedMessage.getBody());
                        long groupId = Long.parseLong(jsonObject.getString("id"));
                        JSONArray members = jsonObject.getJSONArray("contacts");
                        GroupRepository.getInstance().updateContacts(groupId, members);
                        GroupChatManager.getInstance().getGroups();
                    } catch (Exception ignored) {
                    }
                    break;
                // Contacts added: logs when addContacts reports success. The message is not stored
                // or shown, and a parse error just ends the case.
                case 4:
                    try {
                        JSONObject jsonObject = new JSONObject(decryptedMessage.getBody());
                        long groupId = Long.parseLong(jsonObject.getString("id"));
                        String groupName = jsonObject.getString("name");
                        JSONArray members = jsonObject.getJSONArray("contacts");
                        if (GroupRepository.getInstance().addContacts(groupId, members)) {
                            Log2.logAt(Level.INFO, "contacts added to group " + groupName);
                        }
                        GroupChatManager.getInstance().getGroups();
                    } catch (Exception ignored) {
                        break;
                    }
                    break;
                // Admin update: on success, control continues into case 6 and cases 7 to 14, so
                // the message is stored and may get a receipt. A parse error skips all of that.
                case 5:
                    try {
                        JSONObject jsonObject = new JSONObject(decryptedMessage.getBody());
                        long groupId = Long.parseLong(jsonObject.getString("id"));
                        String groupName = jsonObject.getString("name");
                        JSONArray members = jsonObject.getJSONArray("contacts");
                        if (GroupRepository.getInstance().setAdmin(groupId, members)) {
                            Log2.logAt(Level.INFO, "contacts added to group " + groupName);
                        }
                        GroupChatManager.getInstance().getGroups();
                    } catch (Exception ignored) {
                        break;
                    }
                    // falls through
                case 6:
                    // Reached for group-created messages and after a successful admin update, so
                    // the group list is refreshed before the message is stored.
                    GroupChatManager.getInstance().getGroups();
                    // falls through
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    // A receipt goes out only for version-2, non-tech messages whose decrypt
                    // status is neither 1 nor 4. Those two statuses get a decryption-failed reply
                    // instead, after the switch.
                    if (decryptedMessage.getVersion() == 2 && decryptStatus != 1 && decryptStatus != 4 && !decryptedMessage.isTech()) {
                        sendReceiptNotification(decryptedMessage);
                    }
                    // Every message reaching these cases is written to history, tech or not. Only
                    // non-tech ones raise a user notification, group or one-to-one depending on
                    // isGroupMessage.
                    HistoryCache.getInstance().markMessageOutgoing(decryptedMessage);
                    if (!decryptedMessage.isTech()) {
                        if (decryptedMessage.isGroupMessage()) {
                            NotificationHelper.getInstance().showGroupMessageNotification(decryptedMessage);
                        } else {
                            NotificationHelper.getInstance().showMessageNotification(decryptedMessage);
                        }
                    }
                    break;
                case 15:
                    // Read notifications are passed to markMessageDelivered, and receipt
                    // notifications to markMessageRead.
                    HistoryCache.getInstance().markMessageDelivered(decryptedMessage);
                    break;
                case 16:
                    HistoryCache.getInstance().markMessageRead(decryptedMessage);
                    break;
                case 17:
                    // A failure reply from a peer goes to updateIncomingStatus for group messages,
                    // or to markMessageFailed for one-to-one messages, both with status 8.
                    if (decryptedMessage.isGroupMessage()) {
                        HistoryCache.getInstance().updateIncomingStatus(decryptedMessage, 8);
                        break;
                    }
                    HistoryCache.getInstance().markMessageFailed(decryptedMessage, 8);
                    break;
                case 18:
                    try {
                        // The body is lowercased before use as the entry key; any failure,
                        // including a null body, is ignored.
                        HistoryCache.getInstance().resendEntry(decryptedMessage.getBody().toLowerCase(), decryptedMessage.isGroupMessage());
                    } catch (Exception ignored) {
                    }
                    break;
                // Hangup notifications need no handling here beyond the sequence check already
                // made.
                case 19:
                    break;
                default:
                    Log2.logAt(Log2.warningLevel, "MS_GR Unable to handle message MimeType " + decryptedMessage.getMimeType());
                    break;
            }
        } catch (IOException | XmlPullParserException e) {
            Log2.logError("Unable to parse message", e);
            return;
        }
        // Status 0 needs nothing more. Statuses 1 to 4 map to cases 0 to 3 below, and any other
        // value throws.
        if (decryptStatus == 0) {
            return;
        }
        Log2.logAt(Log2.warningLevel, "MS_GR Unable to decrypt message " + decryptStatus);
        switch (decryptStatus - 1) {
            // Statuses 1 and 4 get an immediate decryption-failed reply, and the message is not
            // cached.
            case 0:
            case 3:
                sendDecryptionFailedNotification(decryptedMessage);
                break;
            // Status 2 parks the message and asks KeyManager2 for the sender's session key. On
            // success, onKeyDownloaded retries the cache; on errors 404 or 412, onKeyDownloadError
            // discards the parked copy.
            case 1:
                saveEncryptedMessage(decryptedMessage);
                KeyManager2.getInstance().requestKeyWithId(decryptedMessage.getSender(), decryptedMessage.getSessionKey());
                break;
            // Status 3 only parks the message, to be retried by the next cache pass after a key
            // download or PIN unlock.
            case 2:
                saveEncryptedMessage(decryptedMessage);
                break;
            default:
                throw new RuntimeException("Invalid status " + decryptStatus);
        }
    }

    /**
     * Retries every parked message in the store that matches the PIN state. Messages that now
     * decrypt are applied to history and removed from the cache. The rest are collected and
     * handled after the loop, so replies and key requests are not issued while iterating.
     * Synchronized, like clearCache and the block in onKeyDownloadError, since all three touch the
     * same caches.
     */
    public final synchronized void parseCachedMessages() {
        Log2.logAt(Log2.debugLevel, "Parsing encrypted cache messages");
        ArrayList<SecureMessage> errorDecryptMessages = new ArrayList<>();
        if (PinManager.getInstance().hasPin()) {
            Iterator it = readCachedMessages().iterator();
            while (it.hasNext()) {
                String msg = (String) it.next();
                try {
                    SecureMessage secureMessage = new SecureMessage(msg);
                    if (secureMessage.getDecryptStatus() == 0) {
                        // A decrypted read notification is deleted from history and marked
                        // delivered. A delete notification is deleted and the entry named by its
                        // body is resent. Anything else is inserted as a normal message.
                        if (secureMessage.getMimeType().equals("application/vnd.privatewave.read_notification")) {
                            HistoryCache.getInstance().deleteMessage(secureMessage);
                            HistoryCache.getInstance().markMessageDelivered(secureMessage);
                        } else if (secureMessage.getMimeType().equals("application/vdn.privatewave.delete_single_message_notification")) {
                            HistoryCache.getInstance().deleteMessage(secureMessage);
                            HistoryCache.getInstance().resendEntry(secureMessage.getBody(), secureMessage.isGroupMessage());
                        } else {
                            HistoryCache.getInstance().insertMessage(secureMessage);
                        }
                        // The file is removed only after the history update, so an exception there
                        // leaves it for the next pass.
                        deleteCachedFile(secureMessage);
                    } else {
                        Log2.logAt(Log2.debugLevel, "SEC_MSG Decryption error " + secureMessage.getDecryptStatus() + " uuid : " + secureMessage.getUuid());
                        errorDecryptMessages.add(secureMessage);
                    }
                } catch (Exception e) {
                    Log2.logError("SEC_MSG Unable to parse encrypted cached message", e);
                }
            }
        } else {
            Iterator<String> it2 = this.volatileCache.iterator();
            while (it2.hasNext()) {
                String msg2 = (String) it2.next();
                try {
                    SecureMessage message = new SecureMessage(msg2);
                    if (message.getDecryptStatus() == 0) {
                        if (message.getMimeType().equals("application/vnd.privatewave.read_notification")) {
                            HistoryCache.getInstance().deleteMessage(message);
                            HistoryCache.getInstance().markMessageDelivered(message);
                        } else if (message.getMimeType().equals("application/vdn.privatewave.delete_single_message_notification")) {
                            HistoryCache.getInstance().deleteMessage(message);
                            HistoryCache.getInstance().resendEntry(message.getBody(), message.isGroupMessage());
                        } else {
                            HistoryCache.getInstance().insertMessage(message);
                        }
                        // Removed through the iterator once applied, since this loop walks the
                        // live list.
                        it2.remove();
                    } else {
                        Log2.logAt(Log2.debugLevel, "SEC_MSG Decryption error " + message.getDecryptStatus() + "uuid :" + message.getUuid());
                        errorDecryptMessages.add(message);
                        // Statuses 1 and 4 are dropped from memory here because they receive a
                        // failure reply below. Statuses 2 and 3 stay for a later pass.
                        if (message.getDecryptStatus() == 1 || message.getDecryptStatus() == 4) {
                            it2.remove();
                        }
                    }
                } catch (Exception xe) {
                    Log2.logError("Unable to parse encrypted cached volatile message", xe);
                }
            }
        }
        // Same status mapping as handleIncomingMessage: 1 and 4 get a failure reply and lose their
        // file, 2 re-requests the session key, and 3 waits. An unknown status throws and stops the
        // remaining replies.
        for (SecureMessage message2 : errorDecryptMessages) {
            switch (message2.getDecryptStatus() - 1) {
                case 0:
                case 3:
                    sendDecryptionFailedNotification(message2);
                    deleteCachedFile(message2);
                    break;
                case 1:
                    KeyManager2.getInstance().requestKeyWithId(message2.getSender(), message2.getSessionKey());
                    break;
                case 2:
                    break;
                default:
                    throw new RuntimeException("Invalid status " + message2.getDecryptStatus());
            }
        }
    }

    /**
     * Tells the sender a message was read, unless the read-notification preference (default true)
     * is off, the message is tech, or the sender is the literal "699". The reply uses version 1
     * when the original does and version 2 otherwise. It carries group name and uuid only for
     * group messages.
     */
    public final void sendReadNotification(final SecureMessage secureMessage) {
        AppPreferences.getInstance().getSettingsManager().getSipSettings();
        if (!AppPreferences.getInstance().getBoolean("ApplicationSettings.messagingReadNotificationEnabled", true)) {
            return;
        }
        if (!secureMessage.isTech()) {
            if (!secureMessage.getSender().equals("699")) {
                SecureMessage readNotification;
                if (secureMessage.getVersion() == 1) {
                    readNotification = new SecureMessage(1);
                } else {
                    readNotification = new SecureMessage(2);
                }
                if (secureMessage.isGroupMessage()) {
                    readNotification.setGroupName(secureMessage.getGroupName());
                    readNotification.setGroupUuid(secureMessage.getGroupUuid());
                }
                AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getClass();
                readNotification.setSender(SipAccountSettings.getUserName());
                readNotification.setRecipient(secureMessage.getSender());
                readNotification.setBody(secureMessage.getUuid());
                sequenceManager.getClass();
                // Like the other replies, it takes the next outgoing sequence and is handed to
                // sendOutgoingMessage for delivery.
                readNotification.setSequence(ConfigStore.getSequenceNumber(1) + 1);
                readNotification.setMimeType("application/vnd.privatewave.read_notification");
                readNotification.setOutgoing(false);
                readNotification.markAsTech();
                sendOutgoingMessage(readNotification);
            }
            return;
        }
        Log2.logAt(Log2.infoLevel, "SEC_MSG sendReadNotification error ");
    }

    /**
     * Key publication and connection events need no action from this handler.
     */
    @Override
    public final void onKeyPublished(KeyPair2 toExportKeyPair, KeyServerResponse keyServerResponse) {
    }

    @Override
    public final void onKeyPublishError(KeyPair2 toExportKeyPair, int code, String text, Exception origException) {
    }

    @Override
    public final void onConnectionError(int code, Exception origException, String message) {
    }

    /**
     * Storing a PIN does not touch the cache; only saving or clearing it does.
     */
    @Override
    public final void onPinStored(String message) {
    }

    /**
     * Clearing the PIN drops parked messages from both stores.
     */
    @Override
    public final void onPinCleared() {
        clearCache();
    }

    /**
     * Saving a PIN drops parked messages the same way.
     */
    @Override
    public final void onPinSaved(String message) {
        clearCache();
    }

    /**
     * Retries the cache on an executor thread, so the unlock callback returns without doing file
     * reads and decryption itself.
     */
    @Override
    public final void onPinUnlocked() {
        ExecutorManager.getInstance().submit(new NamedTask() {
            @Override
            public final void doWork() {
                if (!isCacheEmpty()) {
                    parseCachedMessages();
                }
            }

            @Override
            public final String getTaskName() {
                return "MessageHandlerOnValidPin";
            }
        });
    }

    /**
     * Queues a message by writing it to history through markMessageIncoming, then wakes the
     * MessageSender.
     */
    public final void sendOutgoingMessage(SecureMessage msg) {
        HistoryCache.getInstance().markMessageIncoming(msg);
        messageSender.wakeUp("New outgoing message in History - send it");
    }

    /**
     * Wakes the sender when a SIP connection becomes available, so queued messages can go out.
     */
    public final void onSipConnectionAvailable() {
        messageSender.wakeUp("Wake MessageSenderThread onSipConnectionAvailable");
    }

    /**
     * Each keep-alive also wakes the sender, giving queued messages another chance to go out.
     */
    public final void onSipKeepAlive() {
        messageSender.wakeUp("Wake MessageSenderThread onSipKeepAlive");
    }
}
