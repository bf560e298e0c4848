/*
 * Sends a stored history item to a set of contacts and group conversations. call reads the item
 * from HistoryCache by the "UUID" argument; if it carries an attachment key, it resolves the
 * attachment to a file Uri through TransferDatabase, encrypts the file bytes once per target,
 * stores each ciphertext with a transfer row, and starts an OpenSlotWorker upload whose
 * UploadResultHandler counts down a shared UploadResultTask. Without an attachment key it sends
 * the text as a SecureMessage to every contact and group and reports to the ContactListAdapter at
 * once. The storedName field carries the attachment key between these steps.
 */
package app.upload;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;

import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.core.AesDecryptor;
import app.core.StringHolder;
import app.executor.CountedTask;
import app.keymanager.KeyEntry;
import app.keymanager.KeyManager2;
import app.messaging2.MessageHandler;
import app.messaging2.SecureMessage;
import app.model.Conversation;
import app.model.Message2;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.contacts.PhoneNumberInfo;
import com.garvirio.beta.R;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.sqlcipher.Cursor;

import org.apache.commons.io.FileUtils;

import app.share.ui.ContactListAdapter;
import app.crypto.CipherEngine;
import app.crypto.keys.CipherIv;
import app.crypto.keys.PrivateKeyHolder;

public final class MessageUploadTask implements Callable<Object> {
    private final Bundle arguments;
    /**
     * Created only on the attachment path; a target whose upload could not be started adds its
     * message here.
     */
    ArrayList<StringHolder> errors;
    final ContactListAdapter resultHandler;
    /**
     * Attachment key read from the history row; while it is null, call takes the text-message
     * path.
     */
    private String storedName;
    /**
     * Group targets; each is addressed by its participants and identified by its timestamp.
     */
    final ArrayList<Conversation> attachments;
    /**
     * Contact targets, addressed by phone number.
     */
    final ArrayList<PhoneNumberInfo> recipients;

    public MessageUploadTask(Bundle bundle, ArrayList<Conversation> attachments, ArrayList<PhoneNumberInfo> recipients, ContactListAdapter resultHandler) {
        this.arguments = bundle;
        this.resultHandler = resultHandler;
        this.attachments = attachments;
        this.recipients = recipients;
    }

    @Override
    public final Object call() {
        String upload_id = arguments.getString("UUID");

        // A MESSAGE_GROUP_ID_KEY other than -1 selects queryRowsByUuid, -1 selects
        // queryLatestByUuid; either way only the first row is read.
        boolean hasUuid = arguments.getLong("MESSAGE_GROUP_ID_KEY") != -1;
        Cursor messages = hasUuid ? HistoryCache.getInstance().queryRowsByUuid(upload_id) :
                HistoryCache.getInstance().queryLatestByUuid(upload_id);

        String messageBody   = null;
        String localFilePath = null;
        String displayName   = null;
        String mimeType      = null;
        try {
            if (messages.moveToFirst()) {
                HistoryEntry entry = HistoryEntry.fromCursor(messages);
                // Type 3 rows are read as Message2 (text and content id); any other type as
                // MessageEntry (body and attachment uuid).
                if (entry.getType() == 3) {
                    Message2 invitation = (Message2)entry;
                    messageBody = invitation.getText();
                    storedName = invitation.getContentId();
                } else {
                    MessageEntry message = (MessageEntry)entry;
                    messageBody = message.getBody();
                    storedName = message.getAttUuid();
                }
            }

        } catch (Exception e) {
        } finally {
            // The cursor is closed even when parsing threw; a failed parse leaves messageBody and
            // storedName as they were.
            if (messages != null && !messages.isClosed()) {
                messages.close();
            }
        }

        if (storedName != null) {
            errors = new ArrayList<>();

            String mimetype = "mime_type";
            TransferDatabase transferDb = TransferDatabase.getInstance();
            // The transfer row keyed by the attachment key supplies display name, local path and
            // MIME type.
            android.database.Cursor transfer = transferDb.queryByKey(storedName);
            displayName = null;
            mimeType = null;
            Uri fileUri = null;
            try {
                if (transfer.moveToFirst()) {
                    try {
                        File candidatePath = null;
                        displayName   = transfer.getString(transfer.getColumnIndexOrThrow("display_name"));
                        localFilePath = transfer.getString(transfer.getColumnIndexOrThrow("downloaded_file_path"));
                        mimeType      = transfer.getString(transfer.getColumnIndexOrThrow(mimetype));
                        // Two sources: a non-empty downloaded_file_path names a file to copy into
                        // the app files dir; otherwise a "<key>_PLAIN" file already in the files
                        // dir is renamed to the display name.
                        if (!TextUtils.isEmpty(localFilePath)) {
                            fileUri = Uri.parse(localFilePath);
                            File storage = null;
                            if (fileUri != null && fileUri.getPath() != null) {
                                storage = new File(fileUri.getPath());
                            }
                            // When the path is missing on disk, fileUri stays the Uri parsed from
                            // the stored path and is used as it is.
                            if (storage != null && storage.exists()) {
                                File filesDir1 = PrivateDroidApplication.getContext().getFilesDir();
                                candidatePath = new File(filesDir1, displayName);
                                // A file with the display name and identical content is reused
                                // without copying; different content is copied under a unique name
                                // derived from the source file, so the existing file is kept.
                                if (candidatePath.exists()) {
                                    if (!FileUtils.contentEquals(storage, candidatePath)) {
                                        displayName = FileTypes.makeUniqueFile(storage).getName();
                                        File filesDir = PrivateDroidApplication.getContext().getFilesDir();
                                        candidatePath = new File(filesDir, displayName);
                                        FileTypes.copyFile(storage, candidatePath); // Copia il file
                                    }
                                } else {
                                    FileTypes.copyFile(storage, candidatePath); // Copia il file
                                }
                                // Exposes the copy as a FileProvider content Uri under the
                                // authority from FileTypes.
                                fileUri = FileProvider.getUriForFile(PrivateDroidApplication.getContext(), FileTypes.getLogFileAuthority(), candidatePath);
                            }
                        } else {
                            String destinationKey = storedName;
                            String plainKey = destinationKey + "_PLAIN";
                            File sourceCandidate = new File(PrivateDroidApplication.getContext().getFilesDir(), plainKey);
                            if (sourceCandidate.exists()) {
                                File destinationCandidate = new File(PrivateDroidApplication.getContext().getFilesDir(), displayName);
                                if (destinationCandidate.exists()) {
                                    destinationCandidate = FileTypes.makeUniqueFile(destinationCandidate);
                                }
                                // If the rename fails, fileUri stays null and the send is reported
                                // as failed below.
                                boolean renamed = sourceCandidate.renameTo(destinationCandidate);
                                if (renamed) {
                                    fileUri = FileProvider.getUriForFile(PrivateDroidApplication.getContext(), FileTypes.getLogFileAuthority(), destinationCandidate);
                                }
                            }
                        }

                        // Stores whatever fileUri ended as, null included; an exception above
                        // skips this update and leaves fileUri as it was when thrown.
                        transferDb.updateUri(fileUri, storedName);
                    } catch (Exception e) {

                    }
                }
            } finally {
                transfer.close();
            }

            // null means neither source yielded a file.
            if (fileUri == null) {
                ((ContactListAdapter) resultHandler).onFileSendFailed();
            } else {

                byte[] srcBytes = null;
                try {
                    // An IOException leaves srcBytes null, which is reported like a missing file.
                    srcBytes = FileTypes.readUriBytes(fileUri);
                } catch (IOException e2) {
                }
                if (srcBytes == null) {
                    ((ContactListAdapter) resultHandler).onFileSendFailed();
                } else {
                    String senderName = "";

                    ArrayList<Object> allTargets = new ArrayList<>();
                    allTargets.addAll(attachments);
                    allTargets.addAll(recipients);
                    // Groups come first, then contacts; count is the number of releases the shared
                    // counter waits for.
                    int count = allTargets.size();
                    CountedTask countTask = new UploadResultTask(this, count);


                    for (final Object destination : allTargets) {

                        try {
                            // A fresh id per target names the ciphertext file, the transfer row
                            // and the upload.
                            String upload_id1 = UUID.randomUUID().toString();
                            String remoteAuthority;
                            String localAuthority;
                            String encoded;
                            String ivValue;
                            byte[] encbytes = new byte[0];
                            String uniqueKey;
                            long groupIdentifier = -1;
                            // Contacts: public-key encryption with the recipient's key and the own
                            // private key over 24 random bytes, which travel base64-encoded as the
                            // iv; uniqueKey holds the own encoded key and encoded the recipient's.
                            if (destination instanceof PhoneNumberInfo) {
                                senderName = ((PhoneNumberInfo) destination).number;
                                KeyEntry recipient = KeyManager2.getInstance().findKey(senderName);
                                KeyEntry sender = KeyManager2.getInstance().findKey("OWN_KEY");
                                KeyEntry privateKey = KeyManager2.getInstance().findOwnKey(null);
                                remoteAuthority = recipient.getEncodedKey();
                                localAuthority = sender.getEncodedKey();
                                byte[] remoteValue = ((CipherIv) recipient.getKey()).getBytes();
                                byte[] privateValue = ((PrivateKeyHolder) privateKey.getKey()).getBytes();
                                CipherEngine cipherEngine = new CipherEngine(remoteValue,  privateValue);
                                byte[] randomValue = new byte[24];
                                SecureRandom random = new SecureRandom();
                                random.nextBytes(randomValue);
                                uniqueKey = localAuthority;
                                encoded = remoteAuthority;
                                ivValue = Base64.encodeToString(randomValue, 2);
                                encbytes = cipherEngine.encrypt(randomValue, srcBytes);
                            } else {
                                AesDecryptor aesDecryptor = new AesDecryptor();
                                groupIdentifier = ((Conversation) destination).getTimestamp();
                                ivValue = AesDecryptor.randomString(16);
                                uniqueKey = AesDecryptor.randomString(32);
                                senderName = "";
                                encoded = "";
                                encbytes = aesDecryptor.encrypt(uniqueKey, ivValue, srcBytes);
                            }

                            File filesDir = PrivateDroidApplication.getContext().getFilesDir();
                            // The ciphertext is stored as "<id>_ENC", and its length is the size
                            // uploaded and recorded.
                            File backlogFile = new File(filesDir, upload_id1 + "_ENC");
                            FileUtils.writeByteArrayToFile(backlogFile, encbytes);
                            long fileLength = backlogFile.length();

                            if (TextUtils.isEmpty(mimeType)) {
                                mimeType = FileTypes.mimeForType(FileTypes.getExtensionType(displayName));
                            }

                            if (mimeType.equals("*/*")) {
                                mimeType = FileTypes.detectMimeType(PrivateDroidApplication.getContext(), fileUri);
                            }

                            TransferDatabase transferDatabase =  TransferDatabase.getInstance();
                            // Records the outgoing upload with the current time, peer number or
                            // empty name, display name, ciphertext length narrowed to int, iv,
                            // MIME type, source Uri, key and group id from above.
                            TransferRecord transferRecord =  new TransferRecord(Calendar.getInstance().getTimeInMillis(),  senderName, true, upload_id1, displayName,
                                    (int) fileLength, -1, 0,
                                    false, ivValue, mimeType, fileUri.toString(), 1, -1, uniqueKey,
                                    groupIdentifier);

                            transferDatabase.insertTransfer(transferRecord);
                            SipAccountSettings currentSettings = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount();
                            String claimKey = currentSettings.getVirtualPhoneNumber();
                            // The request goes from the own virtual phone number to senderName
                            // with the ciphertext size and the key values chosen above.
                            MessageXmlBuilder xmlBuilder = new MessageXmlBuilder(claimKey, senderName,  (int) fileLength, -1, uniqueKey, encoded, upload_id1);
                            UploadResultHandler handler = new UploadResultHandler(this, countTask, fileLength,  upload_id1);

                            PrivateDroidApplication.getContext();
                            // The handler later releases countTask for this target.
                            new OpenSlotWorker(xmlBuilder, handler, true).start();

                            // Each started upload is followed by a two-second pause; three targets
                            // take at least six seconds.
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            // Releasing here keeps the counter from waiting on an upload that
                            // never started; the message joins errors.
                            countTask.release();
                            ArrayList<StringHolder> list = errors;
                            String fileUploadError = PrivateDroidApplication.getContext().getString(R.string.FILE_UPLOAD_ERROR);
                            list.add(new StringHolder(fileUploadError));
                        }

                    }
                }

            }
        } else {

            // Text path: one type-2 SecureMessage per contact, sent under the SIP user name.
            for (PhoneNumberInfo info : recipients) {
                SecureMessage secureMessage = new SecureMessage(2);
                secureMessage.setRecipient(info.number);
                SipAccountSettings currentSettings = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount();
                SipAccountSettings email = currentSettings;
                String userName = email.getUserName();
                secureMessage.setSender(userName);
                secureMessage.setBody(messageBody);
                secureMessage.setOutgoing(false);
                MessageHandler.getInstance().sendOutgoingMessage(secureMessage);
            }

            // Send Group message
            for (Conversation conversation : attachments) {
                SecureMessage secureMessage = new SecureMessage(2);
                // A group is addressed by the string form of its participant list and tagged with
                // its timestamp.
                String reference = conversation.getParticipants().toString();
                secureMessage.setRecipient(reference);
                SipAccountSettings currentSettings = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount();
                SipAccountSettings preferencesHandler = currentSettings;
                String userName = preferencesHandler.getUserName();
                secureMessage.setSender(userName);
                secureMessage.setGroupName(conversation.getTitle());
                secureMessage.setBody(messageBody);
                secureMessage.setGroupUuid(conversation.getTimestamp());
                secureMessage.setOutgoing(false);
                MessageHandler.getInstance().sendOutgoingMessage(secureMessage);
            }

            final ContactListAdapter resultHandler = this.resultHandler;
            // Exactly one target gets a contact- or group-specific callback; zero targets and
            // several targets both end in onMessageSentToMany.
            if (attachments.size() + recipients.size() == 1) {
                if (recipients.size() == 1) {
                    PhoneNumberInfo info = recipients.get(0);
                    ((ContactListAdapter) resultHandler).onMessageSentToContact(info);
                } else {
                    Conversation conversation = attachments.get(0);
                    ((ContactListAdapter) resultHandler).onMessageSentToGroup(conversation);
                }
            } else {
                ((ContactListAdapter) resultHandler).onMessageSentToMany();
            }

        }
        // Outcomes reach resultHandler; the return value is always null.
        return null;
    }
}
