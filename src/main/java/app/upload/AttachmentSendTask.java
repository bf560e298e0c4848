/*
 * Sends the same text or file to a set of contacts and group conversations as one background
 * Callable. With text, each destination gets a SecureMessage through MessageHandler, and the
 * ContactListAdapter is told whether one contact, one group or several were reached. With a file,
 * the bytes are read once and copied into the app's files folder to get a FileProvider Uri. They
 * are then encrypted separately for every destination, written as "<uuid>_ENC", recorded in
 * TransferDatabase and handed to an OpenSlotWorker. A ResultDispatchTask sized to the destination
 * count collects the results, and a destination that fails releases it and adds to errors.
 */
package app.upload;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;

import app.context.AppPreferences;
import app.core.AesDecryptor;
import app.core.StringHolder;
import app.executor.CountedTask;
import app.keymanager.KeyEntry;
import app.keymanager.KeyManager2;
import app.messaging2.MessageHandler;
import app.messaging2.SecureMessage;
import app.model.Conversation;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.contacts.PhoneNumberInfo;
import com.garvirio.beta.R;

import app.share.ui.ContactListAdapter;

import app.crypto.CipherEngine;

import app.crypto.keys.CipherIv;
import app.crypto.keys.PrivateKeyHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.Callable;


import org.apache.commons.io.FileUtils;

public final class AttachmentSendTask implements Callable<Object> {

    /**
     * Group conversations to send to; each one's timestamp serves as its group id in messages and
     * transfer records.
     */
    final ArrayList<Conversation> messages;
    final ArrayList<PhoneNumberInfo> contacts;
    final ContactListAdapter listener;
    private final String text;
    private final Uri fileUri;
    /**
     * Holds one localized FILE_UPLOAD_ERROR string for each destination whose preparation threw
     * during a file send.
     */
    ArrayList<StringHolder> errors;

    /**
     * Text constructor: fileUri stays null, so call() sends the text when it is non-empty and does
     * nothing otherwise.
     */
    public AttachmentSendTask(ArrayList<Conversation> messages,
                              ArrayList<PhoneNumberInfo> contacts, String text, ContactListAdapter listener) {
        this.listener = listener;
        this.messages = messages;
        this.contacts = contacts;
        this.text = text;
        fileUri = null;
    }

    /**
     * File constructor: text is set to empty, so call() always skips the text branch and goes to
     * the file branch.
     */
    public AttachmentSendTask(ArrayList<Conversation> messages,
                              ArrayList<PhoneNumberInfo> contacts, Uri fileUri, ContactListAdapter listener) {
        this.listener = listener;
        this.messages = messages;
        this.contacts = contacts;
        this.text = "";
        this.fileUri = fileUri;
    }

    @Override
    public Object call() {
        // TextUtils.isEmpty treats null and "" alike, so a null text also falls through to the
        // file branch.
        if (!TextUtils.isEmpty(this.text)) {
            for (PhoneNumberInfo contact : contacts) {
                SecureMessage sm = new SecureMessage(2);
                sm.setRecipient(contact.number);
                sm.setSender(AppPreferences.getInstance()
                        .getSettingsManager().getConfig().getSipAccount().getUserName());
                sm.setBody(text);
                sm.setOutgoing(false);
                MessageHandler.getInstance().sendOutgoingMessage(sm);
            }

            // Group messages carry the participants' toString as recipient, the title as group
            // name and the conversation timestamp as group uuid.
            for (Conversation message : messages) {
                SecureMessage sm = new SecureMessage(2);
                sm.setRecipient(message.getParticipants().toString());
                sm.setSender(AppPreferences.getInstance()
                        .getSettingsManager().getConfig().getSipAccount().getUserName());
                sm.setGroupName(message.getTitle());
                sm.setBody(text);
                sm.setGroupUuid(message.getTimestamp());
                sm.setOutgoing(false);
                MessageHandler.getInstance().sendOutgoingMessage(sm);
            }

            // Exactly one destination picks the single-contact or single-group callback, and zero
            // or two or more give onSentToMultiple. For example, 0 contacts and 1 conversation
            // gives a total of 1, and contacts.size() is not 1, so onSentToGroup(messages.get(0))
            // is called.
            int totalCount = messages.size() + contacts.size();
            if (totalCount == 1) {
                if (contacts.size() == 1) {
                    ((ContactListAdapter) listener).onSentToContact(contacts.get(0));
                } else {
                    ((ContactListAdapter) listener).onSentToGroup(messages.get(0));
                }
            } else {
                ((ContactListAdapter) listener).onSentToMultiple();
            }
        } else {
            if (fileUri != null) {
                String fileName = FileTypes.getDisplayName(fileUri);
                String mime = FileTypes.mimeForType(FileTypes.getExtensionType(fileName));
                // Recreated on every file send, so errors from an earlier call are dropped.
                errors = new ArrayList<StringHolder>();
                byte[] bytes = new byte[0];
                try {
                    bytes = FileTypes.readUriBytes(fileUri);
                } catch (IOException e) {
                    // an unreadable file is sent with an empty payload
                }
                // On IOException bytes keeps the empty array, not null, so this callback fires
                // only when readUriBytes itself returns null.
                if (bytes == null) {
                    ((ContactListAdapter) listener).onFileReadFailed();
                } else {
                    // Starts as the original Uri and keeps it if the copy or the FileProvider
                    // lookup throws, because every exception in this block is caught and only
                    // printed.
                    Uri uri = fileUri;
                    try {
                        File dstFolder = PrivateDroidApplication.getContext().getFilesDir();
                        File file = new File(dstFolder, fileName);
                        // The canonical-path check keeps the display name from resolving outside
                        // the files folder. For example, a name of "../x" resolves outside, the
                        // IOException is caught below, and uri stays fileUri.
                        if (!isInsideFolder(dstFolder, file))
                            throw new IOException("Invalid file name: " + fileName);
                        if (!file.exists())
                            file.createNewFile();
                        // An existing file of the same length is reused unchanged; any other
                        // length is overwritten with the bytes just read.
                        if (file.length() != bytes.length) {
                            FileOutputStream fOut = new FileOutputStream(file);
                            fOut.write(bytes);
                            fOut.flush();
                            fOut.close();
                        }
                        String authority = FileTypes.getLogFileAuthority();
                        uri = FileProvider.getUriForFile(PrivateDroidApplication.getContext(), authority, file);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Conversations are added before contacts, so group uploads are started first.
                    ArrayList<Object> dests = new ArrayList<Object>();
                    dests.addAll(messages);
                    dests.addAll(contacts);
                    // Counted with one slot per destination; each destination that throws releases
                    // its slot in the catch below.
                    CountedTask dispatchResultTask = new ResultDispatchTask(this, dests.size());
                    for (Object recipientData : dests) {
                        try {
                            String fileUuid = UUID.randomUUID().toString();
                            String toNumber;
                            long groupId;
                            String nonce;
                            String senderKey;
                            String recipientKey;
                            byte[] data;
                            // Contact path: CipherEngine gets the recipient's key bytes and the
                            // own private key bytes and encrypts with a fresh 24-byte random
                            // nonce, which is stored Base64-encoded. groupId -1 marks a direct
                            // transfer, the value FileUploadTask checks before sending the
                            // announcement.
                            if (recipientData instanceof PhoneNumberInfo) {
                                toNumber = ((PhoneNumberInfo) recipientData).number;
                                KeyEntry key = KeyManager2.getInstance().findKey(toNumber);
                                KeyEntry ownKey = KeyManager2.getInstance().findKey("OWN_KEY");
                                KeyEntry privKey = KeyManager2.getInstance().findOwnKey(null);
                                recipientKey = key.getEncodedKey();
                                senderKey = ownKey.getEncodedKey();
                                byte[] encryptKey = ((CipherIv) key.getKey()).getBytes();
                                byte[] signKey = ((PrivateKeyHolder) privKey.getKey()).getBytes();
                                CipherEngine encryptor = new CipherEngine(encryptKey, signKey);
                                byte[] externalNonce = new byte[24];
                                new SecureRandom().nextBytes(externalNonce);

                                data = encryptor.encrypt(externalNonce, bytes);
                                nonce = Base64.encodeToString(externalNonce, 2);
                                groupId = -1L;
                            } else {
                                AesDecryptor message = new AesDecryptor();
                                groupId = ((Conversation) recipientData).getTimestamp();

                                String initVector = AesDecryptor.randomString(16);

                                String aesKey = AesDecryptor.randomString(32);

                                data = message.encrypt(aesKey, initVector, bytes);

                                nonce = initVector;
                                senderKey = aesKey;
                                toNumber = "";
                                recipientKey = "";
                            }
                            // Each destination gets its own "<uuid>_ENC" file, the name
                            // FileUploadTask opens for the same uuid.
                            File file = new File(PrivateDroidApplication.getContext().getFilesDir(), fileUuid + "_ENC");
                            FileUtils.writeByteArrayToFile(file, data);
                            long fileLen = file.length();

                            TransferDatabase storage = TransferDatabase.getInstance();
                            Calendar now = Calendar.getInstance();

                            // The record stores the encrypted length cast to int, the shared Uri,
                            // and this destination's nonce and sender key; FileUploadTask reads
                            // these back by uuid.
                            storage.insertTransfer(new TransferRecord(
                                    now.getTimeInMillis(), toNumber, true,
                                    fileUuid, fileName, (int) fileLen, -1, 0, false,
                                    nonce, mime,
                                    uri.toString(), 1, -1, senderKey, groupId)
                            );

                            String username = AppPreferences.getInstance()
                                    .getSettingsManager().getConfig().getSipAccount().getVirtualPhoneNumber();
                            // The upload request names the virtual phone number as sender, while
                            // the text messages above use the SIP user name.
                            final MessageXmlBuilder xml = new MessageXmlBuilder(username,
                                    toNumber, (int) fileLen, -1,
                                    senderKey, recipientKey, fileUuid);

                            final long finalFileLen = fileLen;

                            // The worker runs on its own thread; its callback gets this task, the
                            // counted task, the encrypted length and the uuid to report this
                            // destination's result.
                            new OpenSlotWorker(xml, new UploadResponseCallback(this,
                                    dispatchResultTask, finalFileLen, fileUuid), true).start();

                            // Waits two seconds between destinations, so workers start one after
                            // another; an interrupt here lands in the catch and counts as a
                            // failure for this destination.
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            // Any exception while preparing this destination releases its count
                            // and records the error message, and the loop moves on to the next
                            // destination.
                            dispatchResultTask.release();
                            String message = PrivateDroidApplication.getContext().getString(R.string.FILE_UPLOAD_ERROR);
                            errors.add(new StringHolder(message));
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Compares canonical paths against the folder path with a trailing separator, so a sibling
     * such as "/data/files2/a" does not pass as inside "/data/files".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
}
