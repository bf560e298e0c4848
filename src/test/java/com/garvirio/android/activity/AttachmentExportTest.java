package com.garvirio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import app.core.StringCipher;
import com.garvirio.beta.R;
import crypto.KeyPair2;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import testing.Await;
import testing.Singletons;
import testing.TestAccount;
import servers.MessageServer;
import servers.WebServer;
import servers.KeyServer;
import testing.TestPeer;

/** Saving a received file out of the app: the server's setting decides, and a refusal is shown. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AttachmentExportTest {
    private WebServer server;
    private MessageServer files;
    private TestPeer bob;
    private KeyPair2 alice;

    @Before
    public void signIn() throws Exception {
        server = new WebServer();
        files = new MessageServer(server);
        KeyServer keys = new KeyServer(server);
        keys.accountSettings.put("ATTACHMENT_EXPORT", "false");
        bob = new TestPeer("1002", keys);
        TestAccount.signIn("1001", server);
        alice = TestAccount.installOwnKeyPair();
    }

    @After
    public void stop() throws Exception {
        server.close();
        Singletons.reset();
    }

    @Test
    public void aFileTheServerKeepsInTheAppIsNotSavedAndTheUserIsTold() throws Exception {
        MediaListActivity media = saveAFileFromBob();

        JSONObject asked = new JSONObject(StringCipher.decryptWithIvPrefix(server.take("/settings", 10000).text()));
        assertEquals("ATTACHMENT_EXPORT", asked.getString("key"));
        Await.until("the refusal", () -> {
            ShadowLooper.idleMainLooper();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(media.getString(R.string.EXTERNAL_SAVE_NOT_ENABLED_FROM_SERVER),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertTrue(refusal.isShowing());
    }

    @Test
    public void whenTheServerCannotAnswerTheFileIsNotSavedAndTheUserIsTold() throws Exception {
        server.on("/settings", r -> new WebServer.Response(500, ""));
        MediaListActivity media = saveAFileFromBob();

        server.take("/settings", 10000);
        Await.until("the refusal", () -> {
            ShadowLooper.idleMainLooper();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        assertEquals(media.getString(R.string.EXTERNAL_SAVE_NOT_ENABLED_FROM_SERVER), ((TextView) ShadowAlertDialog
                .getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Bob's file in the media list, selected and asked to be saved to the device. */
    private MediaListActivity saveAFileFromBob() throws Exception {
        bob.sendFile(files, alice, "minutes.txt", "text/plain", "minutes".getBytes(StandardCharsets.UTF_8));
        MediaListActivity media = Robolectric.buildActivity(MediaListActivity.class,
                new Intent().putExtra("CONTACT_PHONE_NUMBER_INTENT_EXTRA", "1002")).setup().get();
        Await.until("the file", () -> {
            ShadowLooper.idleMainLooper();
            return media.items.size() == 1;
        });
        media.selectionTracker.select(media.items.get(0).getPrefix());
        ShadowLooper.idleMainLooper();
        media.actionMode.getMenu().performIdentifierAction(R.id.media_menu_save, 0);
        return media;
    }
}
