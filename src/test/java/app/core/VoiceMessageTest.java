package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.contactpicker.HistoryKind;
import app.crypto.CipherEngine;
import app.keymanager.KeyManager2;
import app.messaging2.MessageHandler;

import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import testing.AppStatics;
import testing.Await;
import testing.Singletons;
import testing.TestAccount;
import testing.TestPeer;
import testing.UnlockedStorage;
import servers.KeyServer;
import servers.MessageServer;
import servers.WebServer;

/** A voice message: recorded from the chat screen's microphone button and sent like a file; played in its player. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VoiceMessageTest {

    private WebServer server;

    @After
    public void forgetSingletons() throws Exception {
        if (server != null) {
            server.close();
            Singletons.reset();
        }
        AppStatics.reset();
    }

    @Test
    @Config(shadows = Microphone.class)
    public void aRecordedVoiceMessageIsSealedForTheContactUploadedAndAnnounced() throws Exception {
        server = new WebServer();
        MessageServer files = new MessageServer(server);
        TestPeer carol = new TestPeer("3335000001", new KeyServer(server));
        TestAccount.signIn("1001", server);
        TestAccount.installOwnKeyPair();
        UnlockedStorage.withPin("1234");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactHistoryActivity.class);
        intent.putExtra("HISTORY_TYPE", HistoryKind.MESSAGE_HISTORY);
        intent.putExtra("PHONE_NUMBER", "3335000001");
        intent.putExtra("CONTACT_NAME", "Carol");
        ContactHistoryActivity chat = Robolectric.buildActivity(ContactHistoryActivity.class, intent).setup().get();
        Await.until("the contact's key", () -> {
            try {
                return KeyManager2.getInstance().findKey("3335000001") != null;
            } catch (Exception e) {
                return false;
            }
        });

        chat.findViewById(R.id.contact_history_chat_record_voice).performClick();
        AlertDialog recording = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(recording);
        assertTrue(recording.isShowing());
        File recorded = new File(chat.getFilesDir(), "files").listFiles()[0];
        recording.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(recorded.getName(), ((TextView) chat.findViewById(R.id.attachment_preview_layout_name_tv)).getText().toString());
        chat.findViewById(R.id.attachment_preview_layout_send_iv).performClick();
        String xml = server.take("/message/v2/send/", 20000, () -> {
            ShadowLooper.idleMainLooper();
            MessageHandler.getInstance().onSipKeepAlive();
        }).text();
        String payload = carol.open(xml);
        assertEquals(recorded.getName(), TestPeer.element(payload, "image_name"));
        byte[] opened = new CipherEngine(Base64.decode(TestPeer.element(payload, "attachmentSK"), Base64.NO_WRAP),
                carol.keys.getPrivateKey().getEncoded()).decrypt(Base64.decode(
                TestPeer.element(payload, "base64_encoded_nonce_or_iv"), Base64.NO_WRAP),
                files.file(TestPeer.attr(xml, "attachment_uuid")));
        assertArrayEquals(Microphone.VOICE, opened);
    }

    /** The recorder as on a phone: it writes what the microphone hears to its output file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        static final byte[] VOICE = "AAC frames of a voice".getBytes(StandardCharsets.UTF_8);

        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                Files.write(new File(getOutputPath()).toPath(), VOICE);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void aVoiceMessagePlaysPausesAndItsPlayerCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri uri = Uri.fromFile(new File(activity.getFilesDir(), "VOICE_1.m4a"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        FileOpener.open(activity, "VOICE_1.m4a", "uuid-1", uri);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
        SeekBar bar = (SeekBar) layout.getChildAt(0);
        Button play = (Button) layout.getChildAt(2);
        assertEquals(3000, bar.getMax());

        play.performClick();
        assertTrue(players.get(0).isPlaying());
        assertEquals(activity.getString(R.string.AUDIO_PAUSE), play.getText().toString());
        play.performClick();
        assertFalse(players.get(0).isPlaying());
        assertEquals(activity.getString(R.string.AUDIO_PLAY), play.getText().toString());

        layout.getChildAt(3).performClick();
        assertFalse(dialog.isShowing());
        assertSame(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void anAudioFileThatCannotBeReadShowsNoPlayer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri uri = Uri.fromFile(new File(activity.getFilesDir(), "gone.m4a"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, uri), new IOException("no such file"));

        FileOpener.open(activity, "gone.m4a", "uuid-2", uri);
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.ATTACHMENT_PREVIEW_NOT_AVAILABLE), ShadowToast.getTextOfLatestToast());
    }
}
