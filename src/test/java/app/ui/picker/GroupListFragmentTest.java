package app.ui.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.garvirio.android.activity.ContactSelectorActivity_;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.beta.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.context.AppPreferences;
import app.core.ActionType;
import testing.Await;
import testing.NewProcess;
import testing.Singletons;
import testing.TestAccount;
import servers.GroupServer;
import servers.WebServer;
import servers.KeyServer;

/** The groups page of the contacts tab: a new group named there (its listed groups: app.groupchat.GroupListTest). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupListFragmentTest {

    @Rule
    public final NewProcess process = new NewProcess();

    @After
    public void forgetSingletons() throws Exception {
        Singletons.reset();
    }

    @Test
    public void aNewGroupNamedOnTheGroupsPageOpensTheMemberSelector() throws Exception {
        try (WebServer server = new WebServer()) {
            MainActivity main = groupsPageSignedIn(server);
            Dialog naming = newGroupDialog(main);
            ((TextView) naming.findViewById(R.id.alert_text_input_edit_text)).setText("Team");
            while (shadowOf(main).getNextStartedActivity() != null) {
                // the screens asked for before: the permission requests of the main screen
            }
            naming.findViewById(R.id.alert_confirm_btn).performClick();

            server.take("/allowedUsers/get", 10000);
            Await.until("the member selector", () -> shadowOf(main).peekNextStartedActivity() != null);
            Intent select = shadowOf(main).getNextStartedActivity();
            assertEquals(ContactSelectorActivity_.class.getName(), select.getComponent().getClassName());
            assertEquals(ActionType.CREATE_NEW_GROUP, select.getSerializableExtra("actionType"));
            assertEquals("Team", select.getStringExtra("name"));
            assertEquals(10, select.getIntExtra("allowUsers", 0));
        }
    }

    @Test
    public void aGroupNameTooShortOrWithSignsIsRefusedInTheDialog() throws Exception {
        try (WebServer server = new WebServer()) {
            MainActivity main = groupsPageSignedIn(server);
            Dialog naming = newGroupDialog(main);
            TextInputLayout layout = naming.findViewById(R.id.alert_text_input_layout);
            ((TextView) naming.findViewById(R.id.alert_text_input_edit_text)).setText("Tea");
            naming.findViewById(R.id.alert_confirm_btn).performClick();
            assertEquals(main.getString(R.string.GROUP_CHAT_INVALID_SIZE_NAME), layout.getError().toString());
            ((TextView) naming.findViewById(R.id.alert_text_input_edit_text)).setText("Team#1");
            naming.findViewById(R.id.alert_confirm_btn).performClick();
            assertEquals(main.getString(R.string.GROUP_CHAT_INVALID_GROUP_NAME), layout.getError().toString());
            assertTrue(naming.isShowing());
        }
    }

    @Test
    public void aGroupAllowanceCutOffAfterTheScreenTurnedShowsTheConnectionError() throws Exception {
        try (WebServer server = new WebServer()) {
            CountDownLatch asked = new CountDownLatch(1);
            CountDownLatch cut = new CountDownLatch(1);
            ActivityController<MainActivity> screen = groupsPageSignedInScreen(server);
            server.on("/allowedUsers/get", r -> {
                asked.countDown();
                cut.await(10, TimeUnit.SECONDS);
                return new WebServer.Response(200, "");
            });
            Dialog naming = newGroupDialog(screen.get());
            ((TextView) naming.findViewById(R.id.alert_text_input_edit_text)).setText("Team");
            naming.findViewById(R.id.alert_confirm_btn).performClick();
            assertTrue(asked.await(10, TimeUnit.SECONDS));

            // the screen turns while the server answers, then the connection drops
            screen.recreate();
            server.close();
            cut.countDown();
            Await.until("the error", () -> {
                Dialog shown = ShadowDialog.getLatestDialog();
                TextView text = shown == null ? null : shown.findViewById(R.id.alert_text);
                return text != null && text.getText().toString().equals(screen.get().getString(R.string.MESSAGE_INFO_ERROR_CONNECTION));
            });
        }
    }

    /** The main screen's groups page, with a signed-in account whose SIP account is configured (else the licence
     *  blocks new groups) and the group API on the test server. */
    private static MainActivity groupsPageSignedIn(WebServer server) throws Exception {
        return groupsPageSignedInScreen(server).get();
    }

    private static ActivityController<MainActivity> groupsPageSignedInScreen(WebServer server) throws Exception {
        new GroupServer(server, "1001", new KeyServer(server));
        TestAccount.signIn("1001", server);
        AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().setPassword("secret");
        AppPreferences.getInstance().put("127.0.0.1", "SipAccountSettings.mSipServerIp");
        AppPreferences.getInstance().put(5060, "SipAccountSettings.mSipServerPort");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        groupsPage(screen.get());
        return screen;
    }

    private static Dialog newGroupDialog(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.CreateNewGroupMenuItem, 0);
        ShadowLooper.idleMainLooper();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.alert_text_input_edit_text) != null) {
                return shown;
            }
        }
        throw new AssertionError("no dialog asks for the group's name");
    }

    private static RecyclerView groupsPage(MainActivity main) throws InterruptedException {
        ((ViewPager2) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        Await.until("the contacts tab", () -> main.getSupportFragmentManager().findFragmentByTag("f1") != null);
        Fragment picker = main.getSupportFragmentManager().findFragmentByTag("f1");
        ((ViewPager2) picker.getView().findViewById(R.id.contactPickerPager)).setCurrentItem(2, false);
        Await.until("the groups page", () -> picker.getChildFragmentManager().findFragmentByTag("f2") != null);
        return picker.getChildFragmentManager().findFragmentByTag("f2").getView().findViewById(R.id.groups_recycle_view);
    }
}
