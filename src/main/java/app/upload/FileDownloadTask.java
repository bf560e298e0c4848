/*
 * Downloads an attachment's encrypted bytes from the server into an app-private file named from
 * the file id plus a suffix, appending to whatever is already on disk so that a partial download
 * continues. In doInBackground it reads the nonce, sender key and expected size from
 * TransferDatabase. Only when the local length differs from that size, or the size is not
 * positive, does it open an HMAC-signed HTTPS GET, stream chunks into the file and push progress
 * to NotificationHelper and HistoryCache. onPostExecute then removes the task from
 * AttachmentManager, updates the transfer row and hands the nonce and sender key, both set in the
 * background, to DecryptFileTask.
 */
package app.upload;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.wizard.ConfirmNewPinActivity;
import com.garvirio.beta.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.melsatia.PinCallback;
import app.config.ConnectionSettings;
import app.config.ServerUrls;
import app.config.SipAccountSettings;
import app.core.DateDigestUtil;
import app.contacthistory.ui.HistoryCache;
import app.info.AppInfo;
import app.license.LicenseManager;
import app.invite.HttpConnector;
import app.invite.HttpUtil;
import app.invite.MutualAuthManager;
import app.dialog.NotificationHelper;
import app.connectiontest.SslPinningManager;
import app.context.AppPreferences;
import app.call.audio.AppSecurityController;
import app.crash.SipSettingsHelper;

import zorg.platform.android.AndroidContact;

/**
 * Background task that downloads an encrypted attachment into a local file,
 * resuming a partially downloaded file
 */
public final class FileDownloadTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Logging tag
     */
    private static final String LOG_TAG = "DownloadFileTask";

    /**
     * Connection timeout
     */
    private static final int timeoutMillis;
    static {
        // Runs once when the class loads; the configured seconds become milliseconds, so 30
        // seconds gives 30000, used for both the connect and read timeouts.
        ServerUrls serverConfig = AppPreferences.getInstance().getSettingsManager();
        ConnectionSettings defaults = serverConfig.getConfig().getConnectionSettings();
        timeoutMillis = defaults.getTimeoutSeconds() * 1000;
    }

    /**
     * HTTP date header format
     */
    private static final SimpleDateFormat
            httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    /**
     * Names the local file (with fileSuffix), the remote attachment path and the history and
     * database lookups, and its hashCode is the notification id.
     */
    private final String fileId;

    /**
     * Both constructors set this to "_ENC", which is the value doInBackground requires before it
     * does any work.
     */
    private final String fileSuffix;

    private final String contactAddress;

    /**
     * -1 selects the latest-history lookup and Base64 decoding of the stored nonce and key; any
     * other value selects lookup by uuid and raw UTF-8 bytes of the stored strings.
     */
    private final long rowId;

    /**
     * Passed through to DecryptFileTask; null when the three-argument constructor is used.
     */
    private final PinCallback callback;

    /**
     * Filled from the transfer row in doInBackground and read in onPostExecute for decryption.
     */
    private byte[] nonce;

    private byte[] senderKey;

    private final ServerUrls serverConfig;

    /**
     * Display name for notifications; still null if cancellation happens before doInBackground
     * looks it up.
     */
    private String contactName;

    private final SipAccountSettings accountSettings;

    /**
     * True from onPreExecute until cancellation or onPostExecute; reported by isDownloading.
     */
    private boolean downloading;

    /**
     * Set only when the computed percentage equals exactly 100; decides whether onPostExecute
     * shows the done notification.
     */
    private boolean complete = false;

    /**
     * Percentage of fileSize on disk so far, counting bytes written by earlier attempts.
     */
    private float progress = 0;

    /**
     * Captures the settings manager and SIP account used later for the base URL and for request
     * signing.
     */
    FileDownloadTask(String fileId, String contactAddress, long rowId, ConfirmNewPinActivity callback) {
        serverConfig = AppPreferences.getInstance().getSettingsManager();
        accountSettings = serverConfig.getConfig().getSipAccount();
        this.fileId = fileId;
        this.fileSuffix = "_ENC";
        this.contactAddress = contactAddress;
        this.rowId = rowId;
        this.callback = callback;
    }

    /**
     * Same setup as the other constructor but with no callback, so DecryptFileTask receives null.
     */
    FileDownloadTask(String fileId, String contactAddress, long rowId) {
        serverConfig = AppPreferences.getInstance().getSettingsManager();
        accountSettings = serverConfig.getConfig().getSipAccount();
        this.fileId = fileId;
        this.fileSuffix = "_ENC";
        this.contactAddress = contactAddress;
        this.rowId = rowId;
        this.callback = null;
    }

    public String getContactAddress() {
        return contactAddress;
    }

    public boolean isDownloading() {
        return downloading;
    }

    @Override
    protected void onCancelled(Boolean result) {
        downloading = false;
        // Refreshes the progress notification at the last computed percentage with downloading
        // false.
        NotificationHelper.getInstance().showFileDownloadProgress(fileId.hashCode(), contactName, (int) progress, downloading, fileId, rowId);
    }

    @Override
    protected void onCancelled() {
        downloading = false;
        // Same refresh for the no-argument cancel callback.
        NotificationHelper.getInstance().showFileDownloadProgress(fileId.hashCode(), contactName, (int) progress, downloading, fileId, rowId);
    }

    @Override
    protected void onPreExecute() {
        downloading = true;
    }

    protected Boolean doInBackground(Void... dummy) {

        URL url;
        File thumbFile;
        HttpsURLConnection urlConnection = null;
        OutputStream os = null;
        DataInputStream is = null;

        try {
            // Created empty if missing and never truncated, so its length serves as the resume
            // offset.
            thumbFile = new File(PrivateDroidApplication.getContext().getFilesDir(), fileId + fileSuffix);

            if (!thumbFile.exists()) {
                thumbFile.createNewFile();
            }

            // Only the "_ENC" suffix proceeds; any other suffix falls through and returns true
            // without downloading.
            if(!"_ENC_THUMB".equals(fileSuffix)) {
                if("_ENC".equals(fileSuffix)) {
                    contactName = AndroidContact.fromNumber(contactAddress).getDisplayName();

                    Cursor cursor;
                    // The lookup choice follows rowId; either cursor only supplies the history _id
                    // used for timestamp updates.
                    if (rowId != -1) {
                        cursor = HistoryCache.getInstance().queryByUuid(fileId);
                    } else {
                        cursor = HistoryCache.getInstance().queryLatestByUuid(fileId);
                    }

                    // Stays -1 when the cursor is empty or lacks an _id column, and is then passed
                    // on unchanged to updateMessageTimestamp.
                    long historyRowId = -1;
                    try {
                        cursor.moveToFirst();
                        historyRowId =
                                cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    } catch (final Exception e) {
                        // the history row id stays -1
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    // The transfer row keyed by fileId supplies the expected size, sender key and
                    // nonce; with no row the task returns false.
                    Cursor itemsCursor = TransferDatabase.getInstance().queryByKey(fileId);
                    if(itemsCursor.moveToFirst()) {
                        final int fileSize = itemsCursor
                                .getInt(itemsCursor.getColumnIndexOrThrow("file_size"));

                        String senderKeyString =
                                itemsCursor.getString(itemsCursor.getColumnIndexOrThrow("sender_key"));

                        // A rowId other than -1 takes the stored strings as raw UTF-8 bytes; -1
                        // treats them as Base64 without line wraps.
                        if (rowId != -1) {
                            nonce = itemsCursor.getString(
                                    itemsCursor.getColumnIndexOrThrow("nonce"))
                                    .getBytes(StandardCharsets.UTF_8);
                            senderKey = senderKeyString.getBytes(StandardCharsets.UTF_8);
                        } else {
                            nonce = Base64.decode(itemsCursor
                                            .getString(itemsCursor.getColumnIndexOrThrow("nonce")),
                                    Base64.NO_WRAP);
                            senderKey = Base64.decode(senderKeyString, Base64.NO_WRAP);
                        }

                        if (!itemsCursor.isClosed()) {
                            itemsCursor.close();
                        }

                        int contentLength = 0;

                        // Shows the notification at 0 before the resume offset is read from disk.
                        NotificationHelper.getInstance().showFileDownloadProgress(fileId.hashCode(), contactName, contentLength, true, fileId, rowId);

                        // config resume download
                        contentLength = (int) thumbFile.length();
                        progress = 0;

                        // Downloads when the local length differs from the expected size or the
                        // size is not positive; for example fileSize 10000 with 4096 bytes on disk
                        // resumes, while 10000 on disk skips the request and still returns true.
                        if(contentLength != fileSize || fileSize <= 0) {
                            Date requestDate = new Date();
                            String urlString = serverConfig.getBaseUrl() + "message/v2/attachment/" + fileId;
                            url = new URL(urlString);
                            // stream encrypted data to file
                            urlConnection = (HttpsURLConnection) url.openConnection();
                            urlConnection.setConnectTimeout(timeoutMillis);
                            urlConnection.setReadTimeout(timeoutMillis);
                            // Redirects are not followed, so a 3xx response reaches the
                            // response-code check below and fails.
                            urlConnection.setInstanceFollowRedirects(false);

                            // create hmac signature

                            final String username = accountSettings.getUserName();
                            final byte[] paramsBytes = "".getBytes();

                            // The same requestDate is formatted into the Date header below, so the
                            // signed text and the header carry the same date.
                            byte[] data = signRequest(requestDate, paramsBytes);

                            // add hmac data to http header
                            final String authData = username + "/s:" + Base64.encodeToString(data, Base64.NO_WRAP);

                            // Header value is the username, then "/s:", then the Base64 HMAC.
                            urlConnection.setRequestProperty("x-privateserver-auth", authData);
                            urlConnection.setRequestProperty("Date", httpDateFormat.format(requestDate));
                            urlConnection.setRequestProperty("User-Agent", LicenseManager.getInstance().getAppVersion());

                            urlConnection.setUseCaches(false);
                            urlConnection.setRequestMethod("GET");

                            HttpUtil.getInstance();
                            AppInfo.getInstance().getClass();

                            SSLContext sc = null;

                            // With pinning on in server settings and a pin present, a pinned trust
                            // context replaces the default socket factory; if only
                            // SipSettingsHelper reports pinning and no pin exists, HttpConnector
                            // state is reset instead.
                            if (serverConfig.getSipSettings().isSslPinningEnabled()
                                    && SslPinningManager.getInstance().isSslPinned()) {
                                sc = HttpConnector.createTrustContext();
                                if(sc != null) {
                                    urlConnection.setSSLSocketFactory(sc.getSocketFactory());
                                }
                            } else if(SipSettingsHelper.isSslPinningEnabled()) {
                                if(!SslPinningManager.getInstance().isSslPinned()) {
                                    HttpConnector.resetSslState();
                                }
                            }

                            // Applied after the pinning branch, so with mutual auth active this
                            // socket factory replaces any set above; a failure is only printed and
                            // the request goes on with the factory already in place.
                            if(MutualAuthManager.getInstance().isAuthenticated()) {
                                try {
                                    urlConnection.setSSLSocketFactory(HttpConnector.createSocketFactory());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            urlConnection.setDoInput(true);
                            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                            // Sent only when part of the file is already on disk, carrying that
                            // byte count as the header value.
                            if(contentLength > 0) {
                                urlConnection.setRequestProperty("Range", String.valueOf(contentLength));
                            }

                            // Connect
                            urlConnection.connect();

                            // Check response code
                            final int responseCode = urlConnection.getResponseCode();
                            // Any status of 300 or above throws, and the outer catch turns it into
                            // false.
                            if (responseCode >= 300) {
                                final String message = "Wrong response code: " + responseCode;
                                throw new Exception(message);
                            }

                            // Append mode keeps bytes from earlier attempts, so new data continues
                            // after them.
                            os = new FileOutputStream(thumbFile, true);
                            // read data from stream and append it to the file
                            is = new DataInputStream(urlConnection.getInputStream());

                            byte[] bytes = new byte[4096];
                            int read;
                            int update = 0;
                            // Each chunk is written, flushed and counted; with fileSize 10000 and
                            // 4096 bytes on disk, a 4096-byte read gives 8192 and progress 81.92,
                            // shown as 81.
                            while ((read = is.read(bytes)) != -1) {
                                os.write(bytes, 0, read);
                                os.flush();
                                contentLength += read;
                                progress = ((float) contentLength / fileSize) * 100;
                                complete = (progress == 100);
                                // HistoryCache gets the percentage on every chunk, while the
                                // notification and stored timestamp are refreshed less often.
                                HistoryCache.getInstance().notifyStatusUpdate((int) progress, fileId);

                                // refresh notification and history only every few chunks
                                if (update++ == 50) {
                                    // update is compared before it is incremented, so the first
                                    // refresh comes on the 51st chunk and, after the reset, every
                                    // 51 chunks.
                                    NotificationHelper.getInstance().showFileDownloadProgress(fileId.hashCode(), contactName, (int) progress, true, fileId, rowId);
                                    HistoryCache.getInstance().updateMessageTimestamp(fileId, (int) progress, rowId != -1, historyRowId);
                                    update = 0;
                                }

                                // check if task was canceled
                                if (isCancelled()) {
                                    // After the break the final refresh still runs and true is
                                    // returned, but AsyncTask delivers a cancelled task's result
                                    // to onCancelled rather than onPostExecute.
                                    is.close();
                                    break;
                                }
                            }

                            // Final refresh so the last percentage is shown even when fewer than
                            // 51 chunks followed the previous refresh.
                            NotificationHelper.getInstance().showFileDownloadProgress(fileId.hashCode(), contactName, (int) progress, true, fileId, rowId);
                            HistoryCache.getInstance().updateMessageTimestamp(fileId, (int) progress, rowId != -1, historyRowId);
                        }
                    } else {
                        itemsCursor.close();
                        cursor.close();
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a bad response code, yields false; the partly written file
            // stays on disk for a later resume.
            Log.e(LOG_TAG, "" + e.getMessage());
            e.printStackTrace();
            // error
            return false;
        } finally {
            // Runs on every path, including the early false return, closing both streams and the
            // connection.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // success
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {

        // Removes this fileId from AttachmentManager's uploadTasks and cancels the progress
        // notification before acting on the result.
        AttachmentManager.getInstance().uploadTasks.remove(fileId);
        downloading = false;
        NotificationHelper.getInstance().cancelNotification(fileId.hashCode());
        if(success) {
            try {
                // A failed preview update is only printed and does not stop decryption.
                TransferDatabase.getInstance().updatePreview(6, fileId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Activity activity = PrivateDroidApplication.getCurrentActivity();
            // Decryption starts on any true result, including when the file was already complete
            // and no request was made; the done notification additionally needs complete.
            new DecryptFileTask(activity, fileId, nonce, senderKey, rowId, callback).execute();
            if(complete) {
                NotificationHelper.getInstance().showFileDownloadDone(fileId.hashCode(), rowId, contactName, contactAddress);
            }
        } else {
            // Failure shows a long error toast using the application context.
            Toast.makeText(PrivateDroidApplication.getContext(),
                    PrivateDroidApplication.getContext().getString(R.string.FILE_DOWNLOAD_ERROR),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Computes HMAC-SHA1 over the HTTP-formatted date plus a newline, followed by paramsBuffer,
     * keyed by the MD5 of "username:realm:password"; on a GeneralSecurityException it shows the
     * crypto error popup and returns an empty array.
     */
    protected byte[] signRequest(final Date date, byte[] paramsBuffer) {

        try {
            final String username = accountSettings.getUserName();
            final String password = accountSettings.getPassword();
            final String realm = accountSettings.getRealm();
            final String userPassRealm = username + ':' + realm + ':' + password;
            // getBytes() without a charset uses the platform default encoding here.
            final byte[] userHa1 = DateDigestUtil.md5(userPassRealm.getBytes());

            SecretKey key = new SecretKeySpec(userHa1, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(key);
            final String hmacData = httpDateFormat.format(date) + "\n";
            byte[] dateHeaderBuffer = hmacData.getBytes(StandardCharsets.UTF_8);
            // Date line first, then params, copied into one buffer that is signed in a single
            // doFinal call.
            byte[] signingData = new byte[dateHeaderBuffer.length + paramsBuffer.length];
            System.arraycopy(dateHeaderBuffer, 0, signingData, 0, dateHeaderBuffer.length);
            System.arraycopy(paramsBuffer, 0, signingData, dateHeaderBuffer.length, paramsBuffer.length);
            return mac.doFinal(signingData);

        } catch (GeneralSecurityException e) {
            final AppSecurityController securityController = AppSecurityController.getInstance();
            securityController.showCryptoErrorPopup(e);
        }
        return new byte[0];
    }
}
