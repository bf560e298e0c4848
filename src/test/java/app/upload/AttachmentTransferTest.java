package app.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import app.contactpicker.HistoryKind;
import app.core.StringCipher;
import app.crypto.CipherEngine;
import app.keymanager.KeyManager2;
import app.messaging2.MessageHandler;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;
import crypto.KeyPair2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testing.Singletons;
import testing.TestAccount;
import servers.MessageServer;
import servers.WebServer;
import servers.KeyServer;
import testing.TestPeer;

/** Attachments to and from a contact: sealed for the contact's key, uploaded in parts, downloaded and opened. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AttachmentTransferTest {
    private static final byte[] CONTENT = "the minutes of Monday's meeting".getBytes(StandardCharsets.UTF_8);
    private WebServer server;
    private MessageServer files;
    private TestPeer bob;
    private KeyPair2 alice;

    @Before
    public void signIn() throws Exception {
        server = new WebServer();
        files = new MessageServer(server);
        bob = new TestPeer("1002", new KeyServer(server));
        TestAccount.signIn("1001", server);
        alice = TestAccount.installOwnKeyPair();
    }

    @After
    public void stop() throws Exception {
        server.close();
        Singletons.reset();
    }

    @Test
    public void aFilePickedInTheConversationIsUploadedSealedForTheContactAndAnnounced() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.txt");
        Files.write(picked.toPath(), CONTENT);
        ContactHistoryActivity activity = openConversationWithBob();
        activity.onFileReady(Uri.fromFile(picked), "minutes.txt", CONTENT.length, "text/plain", null);
        activity.findViewById(R.id.attachment_preview_layout_send_iv).performClick();

        String xml = server.take("/message/v2/send/", 10000, this::tick).text();
        assertEquals("1002", StringCipher.decryptWithIvPrefix(TestPeer.attr(xml, "to")));
        String payload = bob.open(xml);
        String fileUuid = TestPeer.attr(xml, "attachment_uuid");
        assertEquals(fileUuid, TestPeer.element(payload, "uuid"));
        assertEquals("minutes.txt", TestPeer.element(payload, "image_name"));
        byte[] uploaded = files.file(fileUuid);
        assertEquals(String.valueOf(uploaded.length), TestPeer.element(payload, "image_size_encrypted"));
        byte[] opened = new CipherEngine(Base64.decode(TestPeer.element(payload, "attachmentSK"), Base64.NO_WRAP),
                bob.keys.getPrivateKey().getEncoded())
                .decrypt(Base64.decode(TestPeer.element(payload, "base64_encoded_nonce_or_iv"), Base64.NO_WRAP), uploaded);
        assertArrayEquals(CONTENT, opened);
    }

    @Test
    public void anUploadBrokenOffIsResumedFromWhereTheServerHasIt() throws Exception {
        byte[] content = new byte[2_500_000];
        new java.util.Random(7).nextBytes(content);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "video.bin");
        Files.write(picked.toPath(), content);
        files.refusePut(2);
        ContactHistoryActivity activity = openConversationWithBob();
        activity.onFileReady(Uri.fromFile(picked), "video.bin", content.length, "application/octet-stream", null);
        activity.findViewById(R.id.attachment_preview_layout_send_iv).performClick();
        String path = server.take("/message/v2/attachment/", 20000, this::tick).path;
        String fileUuid = path.substring(path.lastIndexOf('/') + 1);
        for (long end = System.currentTimeMillis() + 20000; AttachmentManager.getInstance().isThumbLoading(fileUuid); ) {
            assertTrue("the upload did not break off", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        int stored = files.file(fileUuid).length;
        assertTrue(stored > 0 && stored < content.length);

        Robolectric.buildIntentService(com.garvirio.android.service.FileActionsIntentService.class,
                new Intent("com.garvirio.android.service.action.resume.upload")
                        .putExtra("com.garvirio.android.service.extra.file_uuid", fileUuid)).handleIntent();
        String xml = server.take("/message/v2/send/", 20000, this::tick).text();
        String payload = bob.open(xml);
        assertEquals(fileUuid, TestPeer.attr(xml, "attachment_uuid"));
        byte[] opened = new CipherEngine(Base64.decode(TestPeer.element(payload, "attachmentSK"), Base64.NO_WRAP),
                bob.keys.getPrivateKey().getEncoded()).decrypt(Base64.decode(
                TestPeer.element(payload, "base64_encoded_nonce_or_iv"), Base64.NO_WRAP), files.file(fileUuid));
        assertArrayEquals(content, opened);
    }

    @Test
    public void aLocationPickedOnTheMapIsSentToTheContactAsASealedMapFile() throws Exception {
        ContactHistoryActivity activity = openConversationWithBob();
        ContactHistoryActivity.onMapLocationSent(activity, new ActivityResult(Activity.RESULT_OK,
                new Intent().putExtra("latitude", "45.4642").putExtra("longitude", "9.19")));

        String xml = server.take("/message/v2/send/", 10000, this::tick).text();
        String payload = bob.open(xml);
        assertEquals("Location", TestPeer.element(payload, "image_name"));
        assertEquals("map", TestPeer.element(payload, "mimetype_file"));
        byte[] opened = new CipherEngine(Base64.decode(TestPeer.element(payload, "attachmentSK"), Base64.NO_WRAP),
                bob.keys.getPrivateKey().getEncoded()).decrypt(Base64.decode(
                TestPeer.element(payload, "base64_encoded_nonce_or_iv"), Base64.NO_WRAP),
                files.file(TestPeer.attr(xml, "attachment_uuid")));
        org.json.JSONObject point = new org.json.JSONObject(new String(opened, StandardCharsets.UTF_8));
        assertEquals("45.4642", point.getString("latitude"));
        assertEquals("9.19", point.getString("longitude"));
    }

    @Test
    public void aFileFromAContactIsDownloadedAndOpenedIntoTheFilesDir() throws Exception {
        File opened = download("minutes.txt", CONTENT);
        assertArrayEquals(CONTENT, Files.readAllBytes(opened.toPath()));
        String[] sealedLeft = RuntimeEnvironment.getApplication().getFilesDir().list((dir, name) -> name.endsWith("_ENC"));
        assertEquals(0, sealedLeft.length);
    }

    @Test
    public void aSecondFileWithTheSameNameWithoutExtensionOpensIntoItsOwnFile() throws Exception {
        byte[] first = "the agenda".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(first, Files.readAllBytes(download("minutes", first).toPath()));

        File second = download("minutes", CONTENT);

        assertEquals("minutes (1)", second.getName());
        assertArrayEquals(CONTENT, Files.readAllBytes(second.toPath()));
    }

    @Test
    public void aFileAlteredOnTheServerIsNotOpenedAndTheUserIsTold() throws Exception {
        String fileUuid = UUID.randomUUID().toString();
        byte[] nonce = new byte[24];
        new java.security.SecureRandom().nextBytes(nonce);
        byte[] sealed = bob.sealFile(alice, CONTENT, nonce);
        bob.deliver("1001", bob.announceFile("1001", alice, fileUuid, "minutes.txt", "text/plain", sealed, nonce));
        sealed[sealed.length / 2] ^= 1;
        files.put(fileUuid, sealed);

        AttachmentManager.getInstance().startDownloadTask(fileUuid, "1002", -1);
        String told = RuntimeEnvironment.getApplication().getString(R.string.FILE_DECRYPTION_ERROR);
        for (long end = System.currentTimeMillis() + 10000; !told.equals(ShadowToast.getTextOfLatestToast()); ) {
            assertTrue("no decryption error shown within 10 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(!new File(RuntimeEnvironment.getApplication().getFilesDir(), "minutes.txt").exists());
        try (Cursor c = TransferDatabase.getInstance().queryByKey(fileUuid)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getInt(c.getColumnIndexOrThrow("file_status")) != 7);
        }
    }

    /** Bob sends {@code content} as {@code name}; the file the app opens it into once downloaded. */
    private File download(String name, byte[] content) throws Exception {
        String fileUuid = UUID.randomUUID().toString();
        byte[] nonce = new byte[24];
        new java.security.SecureRandom().nextBytes(nonce);
        byte[] sealed = bob.sealFile(alice, content, nonce);
        files.put(fileUuid, sealed);
        bob.deliver("1001", bob.announceFile("1001", alice, fileUuid, name, "text/plain", sealed, nonce));

        AttachmentManager.getInstance().startDownloadTask(fileUuid, "1002", -1);
        String path = null;
        for (long end = System.currentTimeMillis() + 10000; path == null || path.isEmpty(); ) {
            assertTrue("the file was not opened within 10 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            try (Cursor c = TransferDatabase.getInstance().queryByKey(fileUuid)) {
                path = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("downloaded_file_path")) : null;
            }
        }
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), Uri.parse(path).getLastPathSegment());
    }

    /** Opens the conversation with 1002 and waits until it has fetched the contact's key. */
    private static ContactHistoryActivity openConversationWithBob() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactHistoryActivity.class)
                .putExtra("PHONE_NUMBER", "1002").putExtra("HISTORY_TYPE", HistoryKind.MESSAGE_HISTORY);
        ContactHistoryActivity activity = Robolectric.buildActivity(ContactHistoryActivity.class, intent).setup().get();
        for (long end = System.currentTimeMillis() + 10000; !hasKey("1002"); ) {
            assertTrue("the conversation did not fetch the contact's key", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return activity;
    }

    private static boolean hasKey(String number) {
        try {
            return KeyManager2.getInstance().findKey(number) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private void tick() {
        ShadowLooper.idleMainLooper();
        MessageHandler.getInstance().onSipKeepAlive();
    }
}
