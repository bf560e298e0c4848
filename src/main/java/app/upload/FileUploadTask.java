/*
 * Uploads one encrypted attachment file, named by its transfer uuid, in resumable chunks on an
 * AsyncTask worker thread, then announces it to the recipient. Each round first POSTs to learn how
 * many bytes the server already holds from its "Range" header and updates the progress
 * notification. If the upload is not finished, it PUTs the next chunk starting at that offset and
 * expects status 201. Every request carries a Date header and an HMAC-SHA1 signature over that
 * date. The metadata comes from the TransferDatabase row for the uuid, and after a finished upload
 * onPostExecute marks the row and sends a SecureMessage with the file details to the contact or
 * group.
 */
package app.upload;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import app.call.audio.AppSecurityController;
import app.config.ConnectionSettings;
import app.config.ServerUrls;
import app.config.SipAccountSettings;
import app.invite.HttpUtil;
import app.invite.MutualAuthManager;
import app.connectiontest.SslPinningManager;
import app.contacthistory.ui.HistoryCache;
import app.context.AppPreferences;
import app.core.DateDigestUtil;
import app.crash.SipSettingsHelper;
import app.dialog.NotificationHelper;
import app.license.LicenseManager;
import app.messaging2.MessageHandler;
import app.messaging2.SecureMessage;
import app.model.Conversation;
import app.storage.GroupRepository;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.info.AppInfo;

import org.json.JSONObject;

import app.invite.HttpConnector;

public final class FileUploadTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Shared by signRequest and the Date headers, so the signed date text and the sent header come
     * from the same format and the same Date object.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    /**
     * Computed once when the class loads, as the configured timeout seconds times 1000; for
     * example, 30 gives 30000 ms.
     */
    private static final int connectTimeoutMs;

    static {
        ConnectionSettings settings = AppPreferences.getInstance().getSettingsManager().getConfig().getConnectionSettings();
        int seconds = settings.getTimeoutSeconds();

        connectTimeoutMs = seconds * 1000;
    }

    protected SipAccountSettings config = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount();
    private final SipSettingsHelper environment = SipSettingsHelper.getInstance();
    /**
     * Set true in onPreExecute and false when the task ends or is cancelled; read through
     * isUploading.
     */
    private boolean uploading;
    /**
     * True only when a probe reported exactly the whole file; onPostExecute sends the announcement
     * only in that case.
     */
    private boolean complete = false;
    private final String fileId;
    /**
     * Set only in the constructor to "_ENC", so the file read is "<fileId>_ENC", the name
     * AttachmentSendTask writes.
     */
    private final String encSuffix;
    /**
     * Latest connection, kept in a field so the finally block in doInBackground can disconnect it
     * after a failure.
     */
    private HttpsURLConnection connection;
    /**
     * These fields are filled from the transfer row inside uploadFile and read later by
     * onPostExecute, so they hold values only after uploadFile has read the row.
     */
    private long groupId;
    private String phoneNumber;
    private String mimeType;
    private String displayName;
    private String nonce;
    private long fileSize;
    private String senderKey;

    FileUploadTask(String fileId) {
        this.fileId = fileId;
        this.encSuffix = "_ENC";
        Log.e("UploadFileTask", "instance created");
    }

    /**
     * The key is the MD5 of "user:realm:password", used as an HMAC-SHA1 key over the formatted
     * date, a newline, and then body. Both callers pass an empty body, so only the date line is
     * signed. On a crypto failure a popup is shown and an empty array is returned, which gives an
     * empty signature in the header.
     */
    private byte[] signRequest(Date requestDate, byte[] body) throws UnsupportedEncodingException {
        try {
            final String message = config.getUserName() + ":" + config.getRealm() + ":" + config.getPassword();
            final byte[] md5Key = DateDigestUtil.md5(message.getBytes());
            final SecretKeySpec signingKey = new SecretKeySpec(md5Key, "HmacSHA1");
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            final byte[] dateBytes = (dateFormat.format(requestDate) + "\n").getBytes(StandardCharsets.UTF_8);
            final byte[] tosign = new byte[dateBytes.length + body.length];
            System.arraycopy(dateBytes, 0, tosign, 0, dateBytes.length);
            System.arraycopy(body, 0, tosign, dateBytes.length, body.length);
            return mac.doFinal(tosign);
        } catch (GeneralSecurityException e) {
            AppSecurityController.getInstance().showCryptoErrorPopup(e);
            return new byte[0];
        }
    }

    /**
     * Builds the attachment announcement. The same details go into a JSON body and into payload
     * setters: file size into setGroupId, nonce into setRecipient, mime type into
     * setConversationId, uuid into setSender and sender key into setDeviceName. Any exception is
     * printed and swallowed, so a failed group lookup sends nothing.
     */
    private static void enqueueUploadResult(String phoneNumber, String displayName, String nonce,
                                            long fileSize, String mimeType, String fileUuid,
                                            String senderKey, long groupId) {
        try {
            // When the mime type equals the one FileTypes returns for type 8, the displayed name
            // is replaced by "Location".
            if (mimeType.equals(FileTypes.mimeForType(8))) {
                displayName = "Location";
            }
            JSONObject json = new JSONObject();
            json.put("image_name", displayName);
            json.put("base64_decoded", nonce);
            json.put("image_size_encrypted", String.valueOf(fileSize));
            json.put("mimetype_file", mimeType);
            json.put("uuid", fileUuid);
            json.put("sk", senderKey);

            SecureMessage sm = new SecureMessage(2);
            sm.setSender(AppPreferences.getInstance()
                    .getSettingsManager().getConfig().getSipAccount().getUserName());
            // -1 is the direct-contact marker that AttachmentSendTask writes. Any other value is
            // looked up as a group, whose participants, title and id address the message.
            if (groupId != -1) {
                Conversation group = GroupRepository.getInstance().getGroup(groupId);
                sm.setRecipient(group.getParticipants().toString());
                sm.setGroupName(group.getTitle());
                sm.setGroupUuid(groupId);
            } else {
                sm.setRecipient(phoneNumber);
            }

            sm.getPayload().setDisplayName(displayName);
            sm.getPayload().setGroupId(String.valueOf(fileSize));
            sm.getPayload().setRecipient(nonce);
            sm.getPayload().setConversationId(mimeType);
            sm.getPayload().setSender(fileUuid);
            sm.getPayload().setDeviceName(senderKey);

            sm.setBody(json.toString());
            sm.setOutgoing(false);
            sm.setAttachmentUuid(fileUuid);
            MessageHandler.getInstance().sendOutgoingMessage(sm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the transfer row for fileId into the fields, then repeats probe-then-send until the
     * server reports the full length or the task is cancelled. At the end it stores the last
     * progress in HistoryCache.
     */
    private void uploadFile(File uploadFile, String endpoint) throws Exception {
        Cursor c = TransferDatabase.getInstance().queryByKey(fileId);
        // If there is no row for fileId the column reads throw, and doInBackground reports
        // failure.
        c.moveToFirst();
        int totalSize = (int) uploadFile.length();
        c.getInt(c.getColumnIndexOrThrow("_id"));
        groupId = c.getLong(c.getColumnIndexOrThrow("group_id"));
        phoneNumber = c.getString(c.getColumnIndexOrThrow("phone_number"));
        mimeType = c.getString(c.getColumnIndexOrThrow("mime_type"));
        displayName = c.getString(c.getColumnIndexOrThrow("display_name"));
        nonce = c.getString(c.getColumnIndexOrThrow("nonce"));
        fileSize = c.getLong(c.getColumnIndexOrThrow("file_size"));
        senderKey = c.getString(c.getColumnIndexOrThrow("sender_key"));
        NotificationHelper.getInstance().showFileUploadNotification(fileId.hashCode(), phoneNumber, 0, true, fileId, groupId);
        c.close();

        // Chunk size is the whole file when it is under 1 MiB; otherwise it is the length divided
        // by its whole number of MiB, which is at least 1 MiB. For example, 3670016 bytes gives
        // 3670016/1048576 = 3, then 3670016/3 = 1223338 bytes per chunk.
        long partLength = uploadFile.length();
        if (uploadFile.length() >= 1024 * 1024) {
            partLength = Math.abs(uploadFile.length() / 1024 / 1024);
            partLength = Math.abs(uploadFile.length() / partLength);
        }
        FileInputStream input = new FileInputStream(uploadFile);
        URL url = new URL(endpoint);
        byte[] transferBuffer = new byte[(int) partLength];
        int progress;

        while (true) {
            Date authDate = new Date();
            // Probe: a signed POST whose response "Range" header holds the byte count the server
            // already has.
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectTimeoutMs);
            String userName = config.getUserName();
            String signature = Base64.encodeToString(signRequest(authDate, "".getBytes()), 2);
            String authHeader = userName + "/s:" + signature;
            connection.setRequestProperty("x-privateserver-auth", authHeader);
            connection.setRequestProperty("Date", dateFormat.format(authDate));
            connection.setRequestProperty("User-Agent", LicenseManager.getInstance().getAppVersion());
            HttpUtil.getInstance();
            AppInfo.getInstance().getClass();
            // When pinning is enabled and pinned, the trust context's socket factory is used if
            // one was built; when it is enabled but not pinned, HttpConnector's SSL state is reset
            // instead. A mutual-auth factory is set afterwards and so replaces the pinned one.
            if (environment.isSslPinningEnabled() && SslPinningManager.getInstance().isSslPinned()) {
                SSLContext context = HttpConnector.createTrustContext();
                if (context != null) {
                    connection.setSSLSocketFactory(context.getSocketFactory());
                }
            } else if (environment.isSslPinningEnabled() && !SslPinningManager.getInstance().isSslPinned()) {
                HttpConnector.resetSslState();
            }
            if (MutualAuthManager.getInstance().isAuthenticated()) {
                try {
                    connection.setSSLSocketFactory(HttpConnector.createSocketFactory());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            connection.connect();
            connection.getResponseCode();
            String rangeHeader = connection.getHeaderField("Range");
            connection.disconnect();
            // A missing or non-numeric Range header makes parseLong throw, which ends the upload
            // as a failure.
            long offset = Long.parseLong(rangeHeader);
            // Percent of the encrypted size: offset 524288 of 1048576 gives 50.0 and progress 50.
            // The upload counts as complete only when offset equals totalSize exactly.
            float percent = (float) offset / totalSize * 100.0F;
            complete = (percent == 100.0F);
            progress = (int) percent;
            NotificationHelper.getInstance().showFileUploadNotification(fileId.hashCode(), phoneNumber, progress, true, fileId, groupId);
            if (complete) {
                break;
            }
            // The stream is reopened each round and skipped to the server's offset, so the next
            // chunk follows what the server reports it holds.
            input.close();
            input = new FileInputStream(uploadFile);
            if (offset > 0L) {
                input.skip(offset);
            }
            // When fewer bytes remain than the buffer holds, the buffer is cut to that count; for
            // example, 1000 remaining bytes make a 1000-byte final chunk. The buffer never grows
            // back.
            long remaining = totalSize - offset;
            if (remaining < transferBuffer.length) {
                transferBuffer = new byte[(int) remaining];
            }
            input.read(transferBuffer);
            Log.e("started", "part");
            Date sendDate = new Date();
            SipSettingsHelper helper = SipSettingsHelper.getInstance();
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("PUT");
            final String uName = config.getUserName();
            String sig = Base64.encodeToString(signRequest(sendDate, "".getBytes()), 2);
            connection.setRequestProperty("x-privateserver-auth", uName + "/s:" + sig);
            connection.setRequestProperty("Date", dateFormat.format(sendDate));
            connection.setRequestProperty("User-Agent", LicenseManager.getInstance().getAppVersion());
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setReadTimeout(0);
            HttpUtil.getInstance();
            AppInfo.getInstance().getClass();
            if (helper.isSslPinningEnabled() && SslPinningManager.getInstance().isSslPinned()) {
                SSLContext context = HttpConnector.createTrustContext();
                if (context != null) {
                    connection.setSSLSocketFactory(context.getSocketFactory());
                }
            } else if (helper.isSslPinningEnabled() && !SslPinningManager.getInstance().isSslPinned()) {
                HttpConnector.resetSslState();
            }
            if (MutualAuthManager.getInstance().isAuthenticated()) {
                try {
                    connection.setSSLSocketFactory(HttpConnector.createSocketFactory());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            // Content-Range is sent only for a nonzero offset, as "bytes start-end/total", for
            // example "bytes 1223338-2446675/3670016". The first chunk goes without it.
            if (offset > 0L) {
                long endOffset = offset + transferBuffer.length - 1;
                connection.setRequestProperty("Content-Range", new StringBuilder().append("bytes ").append(offset).append("-").append(endOffset).append("/").append(uploadFile.length()).toString());
            }
            connection.connect();
            DataOutputStream output = new DataOutputStream(connection.getOutputStream());
            output.write(transferBuffer);
            output.flush();
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            // Any status other than 201 throws and fails the whole task.
            if (responseCode != 201) {
                Log.e("responseCode", responseCode + "!");
                throw new Exception("Wrong response code");
            }
            // Cancellation is checked only after a chunk is accepted, so a chunk in progress
            // finishes first. The notification is redrawn with the last probe's progress and the
            // false flag.
            if (isCancelled()) {
                Log.e("FileUploadTask", "Cancelled");
                NotificationHelper.getInstance().showFileUploadNotification(fileId.hashCode(), phoneNumber, progress, false, fileId, groupId);
                break;
            }
        }

        // progress holds the last probe's value: 100 after completion, lower after a cancellation.
        HistoryCache.getInstance().updateMessageFlag(fileId, progress, groupId != -1);
        input.close();
    }

    /**
     * Both cancel callbacks refresh the lists and clear uploading. AsyncTask calls them instead of
     * onPostExecute after cancel, so the downloadTasks entry and the notification are not removed
     * on this path.
     */
    @Override
    protected void onCancelled(Boolean result) {
        LocalBroadcastManager.getInstance(PrivateDroidApplication.getContext()).sendBroadcast(new Intent("REFRESH_LIST_INTENT_FILER"));
        uploading = false;
    }

    @Override
    protected Boolean doInBackground(Void[] voids) {
        boolean success;

        try {
            File uploadFile = new File(PrivateDroidApplication.getContext().getFilesDir(), fileId + encSuffix);
            if (!uploadFile.exists()) {
                Log.e("UploadFileTask", "no file");
                return false;
            }

            String endpoint;
            if ("_ENC_THUMB".equals(encSuffix)) {
                throw new UnsupportedOperationException("File preview not yet implemented");
            } else if ("_ENC".equals(encSuffix)) {
                ServerUrls filesEndpoints = AppPreferences.getInstance().getSettingsManager();
                // The endpoint is the base URL followed by "message/v2/attachment/<fileId>".
                endpoint = filesEndpoints.getBaseUrl() + "message/v2/attachment" + "/" + fileId;
                uploadFile(uploadFile, endpoint);
            }

            // The encrypted file is deleted only when the task was not cancelled, so a cancelled
            // upload leaves it in place.
            uploadFile = new File(PrivateDroidApplication.getContext().getFilesDir(), fileId + "_ENC");
            if (uploadFile.exists() && !isCancelled()) {
                uploadFile.delete();
            }
            // Reached after a full upload or after the cancellation break; errors jump to the
            // catch instead.
            success = true;
        } catch (Exception ex) {
            Log.e("UploadFileTask", "" + ex.getMessage());
            success = false;
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean uploadComplete) {
        // Removes this task from AttachmentManager's downloadTasks by fileId and clears the
        // notification with id fileId.hashCode(), the same id used for the progress updates.
        AttachmentManager.getInstance().downloadTasks.remove(fileId);
        NotificationHelper.getInstance().cancelNotification(fileId.hashCode());
        uploading = false;

        // Only a successful run that reached 100% updates the transfer row and sends the
        // announcement; a failed run shows the upload error toast.
        if (uploadComplete) {
            LocalBroadcastManager.getInstance(PrivateDroidApplication.getContext()).sendBroadcast(new Intent("REFRESH_LIST_INTENT_FILER"));
            if (complete) {
                try {
                    TransferDatabase.getInstance().updatePreview(3, fileId);
                    enqueueUploadResult(phoneNumber, displayName, nonce, fileSize, mimeType, fileId, senderKey, groupId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(PrivateDroidApplication.getContext(), PrivateDroidApplication.getContext().getString(R.string.FILE_UPLOAD_ERROR), 1).show();
        }
    }

    @Override
    protected void onPreExecute() {
        uploading = true;
        LocalBroadcastManager.getInstance(PrivateDroidApplication.getContext()).sendBroadcast(new Intent("REFRESH_LIST_INTENT_FILER"));
    }

    @Override
    protected void onCancelled() {
        LocalBroadcastManager.getInstance(PrivateDroidApplication.getContext()).sendBroadcast(new Intent("REFRESH_LIST_INTENT_FILER"));
        uploading = false;
    }

    /**
     * Reflects the uploading flag, which is true from onPreExecute until the task finishes or is
     * cancelled.
     */
    public final boolean isUploading() {
        return uploading;
    }
}
