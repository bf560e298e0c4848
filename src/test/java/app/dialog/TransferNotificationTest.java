package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garvirio.android.service.FileActionsIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.context.AppPreferences;

/** A file being sent shows its progress in the shade, with an action that reaches the file transfer service. */
@RunWith(RobolectricTestRunner.class)
public class TransferNotificationTest {

    private static Notification upload() {
        NotificationHelper.getInstance().showFileUploadNotification("f00d".hashCode(), "1002", 40, true, "f00d", -1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification("f00d".hashCode());
    }

    @Test
    public void anUploadShowsItsProgressToTheContactAndAPauseActionForTheFile() {
        Notification shown = upload();
        assertEquals("Sending file to 1002", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("40 / 100", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(40, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Pause", shown.actions[0].title.toString());
        Intent pause = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals(FileActionsIntentService.class.getName(), pause.getComponent().getClassName());
        assertEquals("com.garvirio.android.service.action.pause.upload", pause.getAction());
        assertEquals("f00d", pause.getStringExtra("com.garvirio.android.service.extra.file_uuid"));
    }

    @Test
    public void withNamesHiddenTheUploadDoesNotNameTheContact() {
        AppPreferences.getInstance().put(Boolean.FALSE, "ApplicationSettings.contactNameVisibleInNotif");
        assertEquals("Sending file", upload().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void withTwoUploadsEachPauseActionIsForItsOwnFile() {
        Notification first = upload();
        NotificationHelper.getInstance().showFileUploadNotification("beef".hashCode(), "1003", 10, true, "beef", -1);
        Intent pause = shadowOf(first.actions[0].actionIntent).getSavedIntent();
        assertEquals("f00d", pause.getStringExtra("com.garvirio.android.service.extra.file_uuid"));
    }
}
