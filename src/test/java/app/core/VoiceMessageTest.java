package app.core;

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
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import app.contactpicker.HistoryKind;

import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import testing.UnlockedStorage;
import testing.AppStatics;

/** A voice message: recorded from the chat screen's microphone button and offered for sending; played in its player. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {

    @After
    public void forgetSingletons() throws Exception {
        AppStatics.reset();
    }

    @Test
    public void aRecordedVoiceMessageIsOfferedForSending() throws Exception {
        UnlockedStorage.withPin("1234");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactHistoryActivity.class);
        intent.putExtra("HISTORY_TYPE", HistoryKind.MESSAGE_HISTORY);
        intent.putExtra("PHONE_NUMBER", "3335000001");
        intent.putExtra("CONTACT_NAME", "Carol");
        ContactHistoryActivity chat = Robolectric.buildActivity(ContactHistoryActivity.class, intent).setup().get();

        chat.findViewById(R.id.contact_history_chat_record_voice).performClick();
        AlertDialog recording = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(recording);
        assertTrue(recording.isShowing());
        recording.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertNotNull(chat.findViewById(R.id.attachment_preview_layout_root_cv));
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
