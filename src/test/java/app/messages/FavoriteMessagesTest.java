package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import app.callback2.GroupChatManager;
import app.contacthistory.ui.HistoryEntry;
import app.messaging.ThreadViewModel;
import com.garvirio.android.activity.FavoriteMessagesActivity;
import com.garvirio.beta.R;
import crypto.KeyPair2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import testing.Singletons;
import testing.TestAccount;
import servers.GroupServer;
import servers.MessageServer;
import servers.WebServer;
import servers.KeyServer;
import testing.TestPeer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FavoriteMessagesTest {

    @After
    public void forgetSingletons() throws Exception {
        Singletons.reset();
    }

    @Test
    public void aStarredGroupMessageIsListedAmongTheFavourites() throws Exception {
        try (WebServer server = new WebServer()) {
            KeyServer keys = new KeyServer(server);
            GroupServer groups = new GroupServer(server, "1001", keys);
            TestPeer bob = new TestPeer("1002", keys);
            new MessageServer(server);
            TestAccount.signIn("1001", server);
            KeyPair2 alice = TestAccount.installOwnKeyPair();
            long id = groups.add("Team", new JSONArray().put("1001").put("1002")).getLong("id");
            await(GroupChatManager.getInstance().getGroups());
            bob.deliver("1001", bob.seal("1001", alice, "application/vnd.privatewave.plain_message", "lunch at noon",
                    UUID.randomUUID().toString(), id, "Team"));

            ThreadViewModel thread = new ThreadViewModel();
            thread.initialize(id, "Team");
            ArrayList<HistoryEntry> starred = new ArrayList<>((List<HistoryEntry>) await(thread.getThread()));
            starred.get(0).setFavorite(true);
            thread.saveMessages(starred);

            FavoriteMessagesActivity favourites = Robolectric.buildActivity(FavoriteMessagesActivity.class).setup().get();
            RecyclerView list = favourites.findViewById(R.id.favorite_messages_recycler_view);
            for (long end = System.currentTimeMillis() + 10000; list.getChildCount() == 0; ) {
                assertTrue("no favourite listed within 10 s", System.currentTimeMillis() < end);
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(1, list.getAdapter().getItemCount());
            TextView body = list.getChildAt(0).findViewById(R.id.message_body_txv);
            assertEquals("lunch at noon", body.getText().toString());
        }
    }

    private static <T> T await(LiveData<T> data) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; data.getValue() == null; ) {
            assertTrue("no value within 10 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return data.getValue();
    }
}
