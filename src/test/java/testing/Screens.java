package testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Follows the app from screen to screen as a user does: the next screen a screen starts, typed text, dialogs. */
public final class Screens {

    private Screens() {
    }

    /** Creates, starts and resumes the screen as the system does for {@code intent}. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen {@code from} started last, which must be {@code expected}; it is then opened with that Intent. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        return open(expected, started(from, expected));
    }

    /** As {@link #follow}, once the work the screen started in the background has opened the next screen. */
    public static <T extends Activity> T followLater(Activity from, Class<T> expected) throws InterruptedException {
        return open(expected, startedLater(from, expected));
    }

    /** As {@link #started}, waiting for the work the screen started in the background. */
    public static Intent startedLater(Activity from, Class<? extends Activity> expected) throws InterruptedException {
        waitFor(expected.getSimpleName(), () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return started(from, expected);
    }

    /** The Intent of the screen {@code from} started last, which must be {@code expected}. */
    public static Intent started(Activity from, Class<? extends Activity> expected) {
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no screen", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Types {@code text} into the text field {@code id}, as the dialpad does. */
    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits (at most 30 s) for what background threads do. Unlike {@link Await}, the main looper's clock follows real
     * time meanwhile, so that the screens' delayed steps (the next screen a second after a result) run too.
     */
    public static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The text of the dialog shown last (its message, or the view {@code textId} of its own layout). */
    public static String dialogText(int textId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        if (dialog instanceof android.app.AlertDialog) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && message.getText().length() > 0) {
                return message.getText().toString();
            }
        }
        return ((TextView) dialog.findViewById(textId)).getText().toString();
    }
}
