package com.garvirio.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import app.contactpicker.HistoryKind;
import app.keymanager.KeyManager2;
import app.upload.AttachmentManager;
import app.upload.FileDownloadTask;
import app.upload.FileUploadTask;
import app.upload.TransferDatabase;
import crypto.KeyPair2;
import testing.Await;
import testing.Singletons;
import testing.TestAccount;
import servers.WebServer;
import servers.KeyServer;
import testing.TestPeer;
import testing.UnlockedStorage;

/** The Pause and Resume actions of a download's notification: a paused download stops, a resumed one opens the file. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FileActionsIntentServiceTest {
    private static final byte[] CONTENT = "the minutes of Monday's meeting".getBytes(StandardCharsets.UTF_8);
    private WebServer server;

    @After
    public void stop() throws Exception {
        server.close();
        Singletons.reset();
    }

    @Test
    public void aPausedDownloadStopsAndItsResumeOpensTheFile() throws Exception {
        String fileUuid = pausedDownload(true);

        Intent resume = action(fileUuid);
        assertEquals("com.garvirio.android.service.action.resume.download", resume.getAction());
        handle(resume);
        Await.until("the opened file", () -> {
            ShadowLooper.idleMainLooper();
            return !downloadedPath(fileUuid).isEmpty();
        });
        File opened = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                Uri.parse(downloadedPath(fileUuid)).getLastPathSegment());
        assertArrayEquals(CONTENT, Files.readAllBytes(opened.toPath()));
    }

    @Test
    public void withoutAPinAPausedDownloadIsNotResumed() throws Exception {
        String fileUuid = pausedDownload(false);
        FileDownloadTask paused = AttachmentManager.getInstance().uploadTasks.get(fileUuid);
        handle(action(fileUuid));
        ShadowLooper.idleMainLooper();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.CANT_DOWNLOAD_WITHOUT_PIN),
                ShadowToast.getTextOfLatestToast());
        assertSame(paused, AttachmentManager.getInstance().uploadTasks.get(fileUuid));
        assertEquals("", downloadedPath(fileUuid));
    }

    @Test
    public void aPausedUploadStopsAndItsNotificationOffersTheResume() throws Exception {
        server = new WebServer();
        new TestPeer("1002", new KeyServer(server));
        server.on("/message/v2/openSlot/", r -> new WebServer.Response(204, ""));
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch paused = new CountDownLatch(1);
        server.on("/message/v2/attachment/", r -> {
            if ("POST".equals(r.method)) {
                return new WebServer.Response(200, "").header("Range", "0");
            }
            sending.countDown();
            paused.await(10, TimeUnit.SECONDS);
            return new WebServer.Response(201, "");
        });
        TestAccount.signIn("1001", server);
        TestAccount.installOwnKeyPair();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.txt");
        Files.write(picked.toPath(), CONTENT);
        ContactHistoryActivity conversation = Robolectric.buildActivity(ContactHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContactHistoryActivity.class)
                        .putExtra("PHONE_NUMBER", "1002").putExtra("HISTORY_TYPE", HistoryKind.MESSAGE_HISTORY))
                .setup().get();
        Await.until("the contact's key", () -> {
            try {
                return KeyManager2.getInstance().findKey("1002") != null;
            } catch (Exception e) {
                return false;
            }
        });
        conversation.onFileReady(Uri.fromFile(picked), "minutes.txt", CONTENT.length, "text/plain", null);
        conversation.findViewById(R.id.attachment_preview_layout_send_iv).performClick();

        Await.until("the upload", () -> sending.getCount() == 0);
        String fileUuid = AttachmentManager.getInstance().downloadTasks.keys().nextElement();
        Intent pause = action(fileUuid);
        assertEquals("com.garvirio.android.service.action.pause.upload", pause.getAction());
        handle(pause);
        paused.countDown();
        FileUploadTask task = AttachmentManager.getInstance().downloadTasks.get(fileUuid);
        Await.until("the paused upload", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());

        assertEquals("com.garvirio.android.service.action.resume.upload", action(fileUuid).getAction());
        // the resume uploads the sealed file again: the paused task keeps it
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), fileUuid + "_ENC").exists());
    }

    /** A file from Bob whose download the user pauses from its notification while the server sends it. */
    private String pausedDownload(boolean withPin) throws Exception {
        server = new WebServer();
        TestPeer bob = new TestPeer("1002", new KeyServer(server));
        TestAccount.signIn("1001", server);
        KeyPair2 alice = TestAccount.installOwnKeyPair();
        if (withPin) {
            UnlockedStorage.withPin("135790");
        }
        String fileUuid = UUID.randomUUID().toString();
        byte[] nonce = new byte[24];
        new SecureRandom().nextBytes(nonce);
        byte[] sealed = bob.sealFile(alice, CONTENT, nonce);
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch paused = new CountDownLatch(1);
        server.on("/message/v2/attachment/", r -> {
            asked.countDown();
            paused.await(10, TimeUnit.SECONDS);
            int from = r.headers.containsKey("range") ? Integer.parseInt(r.headers.get("range")) : 0;
            return new WebServer.Response(200, Arrays.copyOfRange(sealed, from, sealed.length));
        });
        bob.deliver("1001", bob.announceFile("1001", alice, fileUuid, "minutes.txt", "text/plain", sealed, nonce));

        AttachmentManager.getInstance().startDownloadTask(fileUuid, "1002", -1);
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        Intent pause = action(fileUuid);
        assertEquals("com.garvirio.android.service.action.pause.download", pause.getAction());
        handle(pause);
        paused.countDown();
        FileDownloadTask task = AttachmentManager.getInstance().uploadTasks.get(fileUuid);
        Await.until("the paused download", () -> {
            ShadowLooper.idleMainLooper();
            return task.getStatus() == AsyncTask.Status.FINISHED;
        });
        assertTrue(task.isCancelled());
        assertEquals("", downloadedPath(fileUuid));
        return fileUuid;
    }

    /** What the download notification's action button sends. */
    private static Intent action(String fileUuid) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(fileUuid.hashCode());
        return shadowOf(shown.actions[0].actionIntent).getSavedIntent();
    }

    private static void handle(Intent intent) {
        Robolectric.buildService(FileActionsIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private static String downloadedPath(String fileUuid) {
        try (Cursor c = TransferDatabase.getInstance().queryByKey(fileUuid)) {
            String path = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("downloaded_file_path")) : null;
            return path == null ? "" : path;
        }
    }
}
