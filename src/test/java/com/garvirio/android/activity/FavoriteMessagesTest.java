package com.garvirio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.model.Message2;
import app.storage.HistoryLogDb;
import com.garvirio.beta.R;

import testing.Await;
import testing.Lists;
import testing.Singletons;

/** The starred-messages screen lists the starred messages; one un-starred there leaves the list. A web address in
 * a starred message is a link there. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteMessagesTest {

    @After
    public void forgetSingletons() throws Exception {
        Singletons.reset();
    }

    @Test
    public void aStarredMessageIsListedUntilUnstarred() throws Exception {
        HistoryCache.getInstance().openDatabase();
        HistoryLogDb history = new HistoryLogDb(false);
        for (String uuid : new String[] {"star-1", "star-2"}) {
            history.insertMessage(new MessageEntry(new Date(), "Dora", "+39068880001", new Date(), uuid, 1, 7,
                    "application/vnd.privatewave.plain_message", "see you at 8", new Date(), new Date(), new Date(), 0, false, null, 0, null, null));
            history.setFavorite(uuid, true, false);
        }

        FavoriteMessagesActivity screen = Robolectric.buildActivity(FavoriteMessagesActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.favorite_messages_recycler_view);
        Await.until("the starred messages shown", () -> list.getChildCount() == 2);
        String first = ((MessageEntry) screen.messages.get(0)).getUuid();
        Lists.longPress(list, 0);
        screen.actionMode.getMenu().performIdentifierAction(R.id.set_not_favorite_item_menu, 0);
        Await.until("the star removed", () -> !starred(history, first));
        assertNull(find(screen.messages, first));
        assertEquals(1, list.getChildCount());
        screen.finish();
    }

    @Test
    public void aStarredGroupMessageAlreadyReadShowsItsWebAddressAsALink() throws Exception {
        HistoryCache.getInstance().openDatabase();
        HistoryLogDb history = new HistoryLogDb(false);
        Message2 read = new Message2(new Date(), 7L, "Team", "star-2", "+39068880001", 1, new Date(), false, 1,
                "menu at https://example.com/menu", "application/vnd.privatewave.plain_message", null, null, null);
        read.setHidden(true); // the flag HistoryCache stores for a body with a web address
        read.setFavorite(true);
        history.insertGroupMessage(read);

        FavoriteMessagesActivity screen = Robolectric.buildActivity(FavoriteMessagesActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.favorite_messages_recycler_view);
        Await.until("the starred message shown", () -> list.getChildCount() > 0);
        TextView body = list.getChildAt(0).findViewById(R.id.message_body_txv);
        assertEquals(1, body.getUrls().length);
    }

    private static boolean starred(HistoryLogDb history, String uuid) {
        android.database.Cursor favourites = history.getFavoriteMessages();
        boolean found = false;
        while (favourites.moveToNext()) {
            found |= uuid.equals(favourites.getString(favourites.getColumnIndexOrThrow("message_uuid")));
        }
        favourites.close();
        return found;
    }

    private static HistoryEntry find(ArrayList<HistoryEntry> entries, String uuid) {
        for (HistoryEntry entry : entries) {
            if (entry instanceof MessageEntry && uuid.equals(((MessageEntry) entry).getUuid())) {
                return entry;
            }
        }
        return null;
    }
}
