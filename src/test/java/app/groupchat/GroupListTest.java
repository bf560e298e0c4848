package app.groupchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.android.activity.GroupInfoActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.beta.R;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import testing.Await;
import testing.Lists;
import testing.Singletons;
import testing.TestAccount;
import servers.GroupServer;
import servers.WebServer;
import servers.KeyServer;

/** The groups tab of the main screen: the groups the server lists, each opening its chat or its info. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupListTest {
    private WebServer server;

    @Before
    public void signIn() throws Exception {
        server = new WebServer();
        GroupServer groups = new GroupServer(server, "1001", new KeyServer(server));
        groups.add("Team", new JSONArray().put("1001").put("1002"));
        TestAccount.signIn("1001", server);
    }

    @After
    public void stop() throws Exception {
        server.close();
        Singletons.reset();
    }

    @Test
    public void aListedGroupOpensItsChatAndItsInfo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager2) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        Await.until("the contacts tab", () -> main.getSupportFragmentManager().findFragmentByTag("f1") != null);
        Fragment picker = main.getSupportFragmentManager().findFragmentByTag("f1");
        ((ViewPager2) picker.getView().findViewById(R.id.contactPickerPager)).setCurrentItem(2, false);
        Await.until("the groups page", () -> picker.getChildFragmentManager().findFragmentByTag("f2") != null);
        RecyclerView list = picker.getChildFragmentManager().findFragmentByTag("f2").getView().findViewById(R.id.groups_recycle_view);
        Await.until("the groups", () -> {
            ShadowLooper.idleMainLooper();
            return !Lists.texts(list, R.id.group_name_txv).isEmpty();
        });
        assertEquals(Collections.singletonList("Team"), Lists.texts(list, R.id.group_name_txv));

        list.getChildAt(0).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(101L, chat.getLongExtra("id", 0));
        assertEquals("Team", chat.getStringExtra("name"));

        list.getChildAt(0).findViewById(R.id.group_info_imgv).performClick();
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(101L, info.getLongExtra("id", 0));
        assertEquals("GroupListFragment", info.getStringExtra("activityName"));
    }
}
