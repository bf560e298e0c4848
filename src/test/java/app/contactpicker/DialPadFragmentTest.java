package app.contactpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.activity.CheckDuplicateContactsActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.SendDtmfActivity;
import com.garvirio.android.service.MjsipService;
import com.garvirio.beta.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.callstate.CallStateMachine;
import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.log.Log2;
import testing.AddressBook;
import testing.MediaPeer;
import testing.Await;
import testing.Singletons;
import testing.SipAccount;
import testing.SipPeer;

/** The dial pad, the main screen's first tab: digits typed and called, and its menu's duplicate-contact check. */
@RunWith(RobolectricTestRunner.class)
public class DialPadFragmentTest {

    @Rule
    public final SipAccount account = new SipAccount();

    @After
    public void forgetSingletons() throws Exception {
        Singletons.reset();
    }

    @Test
    public void aTypedNumberIsCalledAndTheCallStopsAtTheLicenceGate() throws Exception {
        // the licence server could not be reached during the grace period, which is over
        AppPreferences.getInstance().put(System.currentTimeMillis() - 60000L, "LicenseSettings.graceDate");
        View pad = dialPad();

        pad.findViewById(R.id.dialpad_3).performClick();
        pad.findViewById(R.id.dialpad_9).performClick();
        pad.findViewById(R.id.dialpad_1).performClick();
        assertEquals("391", input(pad));
        pad.findViewById(R.id.dialpad_multilevel_call).performClick();
        ShadowLooper.idleMainLooper();

        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(pad.getContext().getString(R.string.QTN_NO_LIC_DIALOG_TEXT), shadowOf(refusal).getMessage());
        assertEquals("", input(pad));
    }

    @Test
    public void aLonePlusIsNoNumberAndIsNotCalled() throws Exception {
        CallStateMachine states = account.register();
        View pad = dialPad();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        pad.findViewById(R.id.dialpad_0).performLongClick();
        pad.findViewById(R.id.dialpad_multilevel_call).performClick();
        // a placed call goes DIALING on a thread of its own: give it the time
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(states.isCurrent(states.registeringState));
    }

    @Test
    public void cancelDeletesTheLastDigitAndLongPressesClearOrGivePlus() {
        View pad = dialPad();
        pad.findViewById(R.id.dialpad_0).performLongClick();
        pad.findViewById(R.id.dialpad_3).performClick();
        pad.findViewById(R.id.dialpad_9).performClick();
        assertEquals("+39", input(pad));
        pad.findViewById(R.id.dialpad_cancel).performClick();
        assertEquals("+3", input(pad));
        pad.findViewById(R.id.dialpad_cancel).performLongClick();
        assertEquals("", input(pad));
    }

    @Test
    public void theMenuFindsContactsThatShareANumber() throws Exception {
        AddressBook book = AddressBook.install();
        book.add("Alice Rossi", "+39111");
        book.add("Bob Bianchi", "+39222");
        book.add("Alice Work", "+39111");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.main_menu_check_duplicate_contacts, 0);
        Intent check = shadowOf(main).getNextStartedActivity();
        assertEquals(CheckDuplicateContactsActivity.class.getName(), check.getComponent().getClassName());

        CheckDuplicateContactsActivity duplicates =
                Robolectric.buildActivity(CheckDuplicateContactsActivity.class, check).setup().get();
        Await.until("the check", () -> duplicates.task.getStatus() == AsyncTask.Status.FINISHED);
        ListView list = duplicates.findViewById(R.id.duplicateContactsListView);
        list.layout(0, 0, 480, 800);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText());
        }
        assertEquals(Arrays.asList("Alice Rossi +39111", "Alice Work +39111"), shown);
    }

    @Test
    public void refreshingTheDuplicateCheckFindsANumberSharedSince() throws Exception {
        AddressBook book = AddressBook.install();
        book.add("Alice Rossi", "+39111");
        book.add("Bob Bianchi", "+39222");
        book.add("Alice Work", "+39111");
        CheckDuplicateContactsActivity duplicates = Robolectric.buildActivity(CheckDuplicateContactsActivity.class).setup().get();
        Await.until("the check", () -> duplicates.task.getStatus() == AsyncTask.Status.FINISHED);
        ListView list = duplicates.findViewById(R.id.duplicateContactsListView);
        assertEquals(2, list.getAdapter().getCount());

        book.add("Bob Work", "+39222");
        shadowOf(duplicates).clickMenuItem(R.id.duplicate_contact_refresh_list);
        Await.until("the new check", () -> duplicates.task.getStatus() == AsyncTask.Status.FINISHED);
        ShadowLooper.idleMainLooper();
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void duringASecureCallTheKeypadSendsEachKeyAsDtmf() throws Exception {
        MediaPeer media = new MediaPeer();
        try {
            CallStateMachine states = account.register();
            SipAccountSettings.setAudioFormatThree();
            SipPeer.Msg invite = account.dial(states);
            Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            CallProgressActivity screen = Robolectric.buildActivity(CallProgressActivity.class, call).setup().get();
            account.answer(invite, media, null);
            media.startZrtp();
            Await.until("SECURE", () -> states.isCurrent(states.secureState));

            screen.findViewById(R.id.call_progress_dtmf_keypad).performClick();
            Intent keypad = shadowOf(screen).getNextStartedActivity();
            SendDtmfActivity dtmf = Robolectric.buildActivity(SendDtmfActivity.class, keypad).setup().get();
            ShadowLooper.idleMainLooper();
            View pad = dtmf.findViewById(R.id.send_dtmf_layout);
            pad.findViewById(R.id.dialpad_5).performClick();
            pad.findViewById(R.id.dialpad_star).performClick();
            assertEquals("5*", input(pad));
            for (String key : new String[] {"5", "*"}) {
                SipPeer.Msg info = account.peer.request("INFO");
                assertEquals("application/dtmf-relay", info.header("Content-Type"));
                assertEquals(key, info.body.replaceAll("(?s).*Signal=(.).*", "$1"));
                account.peer.respond(info, 200, null, null);
            }
        } finally {
            media.close();
        }
    }

    @Test
    public void theMenuMailsTheZippedLogsToCustomerService() throws Exception {
        AppPreferences.getInstance().put("support@example.org", "ApplicationSettings.customerServiceEmail");
        Log2.logAt(Log2.infoLevel, "a line for support");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.main_menu_send_log, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(main).getNextStartedActivity();
        }
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri logs = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.garvirio.beta.logfileprovider", logs.getAuthority());
        String zipped = "";
        try (ZipInputStream zip = new ZipInputStream(main.getContentResolver().openInputStream(logs))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                zipped += new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertTrue(zipped.contains("a line for support"));
    }

    @Test
    public void theMenuTakesARegisteredAppOfflineAndKeepsItSo() throws Exception {
        account.register();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.main_menu_connect, 0);
        assertEquals(MjsipService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(AppPreferences.getInstance().getBoolean("ApplicationSettings.userHasStopConnection", false));
    }

    private static View dialPad() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentByTag("f0").getView();
    }

    private static String input(View pad) {
        return ((TextView) pad.findViewById(R.id.dialpad_input)).getText().toString();
    }
}
