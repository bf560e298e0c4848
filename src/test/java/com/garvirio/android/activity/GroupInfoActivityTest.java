package com.garvirio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.beta.R;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.context.AppPreferences;
import app.model.Conversation;
import app.storage.GroupRepository;
import testing.AppSetup;
import testing.Await;
import testing.Lists;
import testing.NewProcess;
import testing.Singletons;
import testing.UnlockedStorage;

/** A group's info screen: its members, and a member who is not the admin may leave but not delete the group. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoActivityTest {

    @Rule
    public final NewProcess process = new NewProcess();

    @After
    public void forget() throws Exception {
        Singletons.reset();
    }

    @Test
    public void showsTheMembersAndAMemberMayOnlyLeave() throws Exception {
        AppSetup.finishSetup();
        AppPreferences.getInstance().put("100", "SipAccountSettings.mUserName");
        UnlockedStorage.withPin("135790");
        GroupRepository groups = GroupRepository.getInstance();
        groups.initialize();
        Conversation team = new Conversation();
        team.setTimestamp(921L);
        team.setTitle("Team");
        team.setParticipants(new JSONArray().put("100").put("201").put("202"));
        team.setSubtitle("201");
        team.setAttachments(new JSONArray());
        team.setReactions(new JSONArray());
        team.setRead(true);
        groups.insertGroup(team);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class)
                .putExtra("id", 921L).putExtra("name", "Team").putExtra("activityName", "GroupListFragment");
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, open).setup().get();
        RecyclerView members = info.findViewById(R.id.group_contacts_rview);
        Await.until("the members", () -> Lists.texts(members, R.id.contact_phone_txv).size() == 3);
        assertTrue(Lists.texts(members, R.id.contact_phone_txv).containsAll(Arrays.asList("100", "201", "202")));

        Menu menu = ((Toolbar) info.findViewById(R.id.groupInfoToolbar)).getMenu();
        assertTrue(menu.findItem(R.id.leave_groupMenuItem).isVisible());
        assertFalse(menu.findItem(R.id.deleteGroupMenuItem).isVisible());
    }
}
