package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.context.AppPreferences;
import app.model.Conversation;

/** Group chats kept in the history database, with the feeds the group screens observe. */
@RunWith(RobolectricTestRunner.class)
public class GroupStoreTest {

    @Test
    public void aNewGroupIsFedAndFoundByName() throws Exception {
        GroupRepository groups = GroupRepository.getInstance();
        groups.initialize();
        List<Conversation> created = new ArrayList<>();
        groups.getCreatedGroups().observeForever(created::add);

        Conversation team = group(901L, "Rome office", "+39061111111", "+39062222222");
        groups.insertGroup(team);

        assertSame(team, created.get(created.size() - 1));
        Conversation found = groups.searchGroups("Rome").get(0);
        assertEquals(901L, found.getTimestamp());
        assertEquals(new JSONArray("[\"+39061111111\",\"+39062222222\"]").toString(), found.getParticipants().toString());
        assertEquals("+39061111111", found.getSubtitle());
    }

    @Test
    public void theUserLeavingMakesTheGroupInactive() throws Exception {
        AppPreferences.getInstance().put("+39063333333", "SipAccountSettings.mUserName");
        GroupRepository groups = GroupRepository.getInstance();
        groups.initialize();
        groups.insertGroup(group(902L, "Milan office", "+39061111111", "+39062222222"));

        assertTrue(groups.addContacts(902L, new JSONArray("[\"+39063333333\",\"+39062222222\"]")));
        assertEquals(3, groups.getGroup(902L).getParticipants().length());
        groups.updateContacts(902L, new JSONArray("[\"+39063333333\"]"));

        Conversation left = groups.getGroup(902L);
        assertEquals(2, left.getParticipants().length());
        assertFalse(left.isRead());
        assertTrue(groups.searchGroups("Milan").isEmpty());
    }

    @Test
    public void aChangeMadeOnAWorkerThreadReachesTheFeed() throws Exception {
        GroupRepository groups = GroupRepository.getInstance();
        groups.initialize();
        groups.insertGroup(group(903L, "Turin office", "+39061111111", "+39062222222"));
        List<Conversation> changed = new ArrayList<>();
        groups.getChangedGroups().observeForever(changed::add);

        Thread incoming = new Thread(() -> groups.deactivateGroup(903L));
        incoming.start();
        incoming.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(903L, changed.get(changed.size() - 1).getTimestamp());
        assertFalse(changed.get(changed.size() - 1).isRead());
    }

    @Test
    public void onlyAMemberBecomesAdminAndTheUserKnowsWhenItIsThem() throws Exception {
        AppPreferences.getInstance().put("+39062222222", "SipAccountSettings.mUserName");
        GroupRepository groups = GroupRepository.getInstance();
        groups.initialize();
        groups.insertGroup(group(904L, "Naples office", "+39061111111", "+39062222222"));

        assertFalse(groups.setAdmin(904L, new JSONArray().put("+39069999999")));
        assertEquals("+39061111111", groups.getGroup(904L).getSubtitle());
        assertTrue(groups.setAdmin(904L, new JSONArray().put("+39062222222")));
        Conversation handed = groups.getGroup(904L);
        assertEquals("+39062222222", handed.getSubtitle());
        assertTrue(handed.isPinned());
    }

    private static Conversation group(long id, String name, String admin, String other) {
        Conversation group = new Conversation();
        group.setTimestamp(id);
        group.setTitle(name);
        group.setParticipants(new JSONArray().put(admin).put(other));
        group.setSubtitle(admin);
        group.setAttachments(new JSONArray());
        group.setReactions(new JSONArray());
        group.setRead(true);
        return group;
    }
}
