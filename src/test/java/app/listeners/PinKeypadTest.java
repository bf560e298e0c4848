package app.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.context.AppPreferences;

import com.garvirio.android.activity.InsertPinActivity;
import com.garvirio.beta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pin.PinManager;
import testing.UnlockedStorage;
import testing.AppStatics;

/** The PIN keypad that the six PIN screens share on the unlock screen: its cancel key (the unlock itself: InsertPinActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class PinKeypadTest {
    private static final int[] DIGITS = {R.id.dialpad_0, R.id.dialpad_1, R.id.dialpad_2, R.id.dialpad_3, R.id.dialpad_4,
        R.id.dialpad_5, R.id.dialpad_6, R.id.dialpad_7, R.id.dialpad_8, R.id.dialpad_9};

    private ActivityController<InsertPinActivity> screen;

    @After
    public void close() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        AppStatics.reset();
    }

    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            screen.get().findViewById(key == '<' ? R.id.pin_dialpad_cancel : DIGITS[key - '0']).performClick();
        }
    }

    @Test
    public void theKeysTypeTheDigitsTheCancelKeyTakesOneBackAndTheRightPinUnlocks() throws Exception {
        AppPreferences.getInstance().put(6, "ApplicationSettings.PinLength");
        UnlockedStorage.withPin("246810");
        UnlockedStorage.restartLocked();
        assertNull(PinManager.getInstance().getDerivedKey());
        screen = Robolectric.buildActivity(InsertPinActivity.class).setup();
        TextView field = screen.get().findViewById(R.id.pin_text_field);

        type("139<<");
        assertEquals("1", field.getText().toString());
        type("<24681");
        assertEquals("24681", field.getText().toString());
        type("0");
        assertTrue(screen.get().isFinishing());
        assertNotNull(PinManager.getInstance().getDerivedKey());
    }
}
