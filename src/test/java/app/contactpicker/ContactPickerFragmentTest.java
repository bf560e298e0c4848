package app.contactpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.garvirio.android.activity.ContactInfoActivity;
import com.garvirio.android.activity.ContactSelectorActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.contacts.FavoritesDb;
import app.core.ActionType;
import contactsync.ContactSyncManager;
import testing.AddressBook;
import testing.Await;
import testing.Lists;
import testing.Singletons;

/** The contacts tab of the main screen and the contact selector: the address book's contacts, searched, favourites,
 * kept in step, and a contact picked for a message or a transfer. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerFragmentTest {

    @After
    public void forgetSingletons() throws Exception {
        Singletons.reset();
    }

    @Test
    public void contactsTabListsTheAddressBookAndSearchNarrowsIt() throws Exception {
        AddressBook book = AddressBook.install();
        book.add("Alice Rossi", "+39111");
        String bob = book.add("Bob Bianchi", "+39222", "+39333");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView known = list(page(main, 0));
        Await.until("the contacts", () -> Lists.texts(known, R.id.contact_picker_row_name).size() == 2);
        assertEquals(Arrays.asList("Alice Rossi", "Bob Bianchi"), Lists.texts(known, R.id.contact_picker_row_name));

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.contact_picker_activity_search).getActionView();
        search.setQuery("bob", false);
        Await.until("the search", () -> Lists.texts(known, R.id.contact_picker_row_name).size() == 1);
        assertEquals(Collections.singletonList("Bob Bianchi"), Lists.texts(known, R.id.contact_picker_row_name));

        known.getChildAt(0).performClick();
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(bob, info.getStringExtra("CONTACT_LOOKUP_KEY"));
    }

    @Test
    public void aContactMarkedFavouriteIsListedUnderFavourites() throws Exception {
        AddressBook book = AddressBook.install();
        book.add("Bob Bianchi", "+39222");
        String alice = book.add("Alice Rossi", "+39111");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ContactInfoActivity.class)
                .putExtra("CONTACT_LOOKUP_KEY", alice).putExtra("CONTACT_TYPE", 0)
                .putExtra("actionType", ActionType.MAKE_CALL);
        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, open).setup().get();
        ListView numbers = info.findViewById(R.id.contact_info_phone_list);
        numbers.layout(0, 0, 480, 800);
        CheckBox star = numbers.getChildAt(0).findViewById(R.id.favorite_icon_imgview);
        star.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(info.getString(R.string.DROID_ADDED_TO_FAVORITES), ShadowToast.getTextOfLatestToast());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView favourites = list(page(main, 1));
        Await.until("the favourites", () -> Lists.texts(favourites, R.id.contact_picker_row_name).size() == 1);
        assertEquals(Collections.singletonList("Alice Rossi"), Lists.texts(favourites, R.id.contact_picker_row_name));

        favourites.getChildAt(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("CONTACT_TYPE", -1));
        assertEquals(alice, next.getStringExtra("CONTACT_LOOKUP_KEY"));
    }

    @Test
    public void aFavouriteDeletedFromTheAddressBookLeavesTheFavourites() throws Exception {
        AddressBook book = AddressBook.install();
        String alice = book.add("Alice Rossi", "+39111");
        String bob = book.add("Bob Bianchi", "+39222");
        FavoritesDb.getInstance().addFavorite(1, 2, alice, "Alice Rossi", "+39111");
        FavoritesDb.getInstance().addFavorite(2, 2, bob, "Bob Bianchi", "+39222");
        book.delete(ContactsContract.Data.CONTENT_URI, "lookup = ?", new String[] {alice});

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView favourites = list(page(main, 1));
        Await.until("the favourites", () -> Lists.texts(favourites, R.id.contact_picker_row_name).size() == 1);
        assertEquals(Collections.singletonList("Bob Bianchi"), Lists.texts(favourites, R.id.contact_picker_row_name));
    }

    @Test
    public void aContactAddedToTheAddressBookAppearsInTheContactsTab() throws Exception {
        AddressBook book = AddressBook.install();
        book.add("Alice Rossi", "+39111");
        // as the Application does at start, once the contacts permission is granted
        ContactSyncManager.getInstance().initialize();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView known = list(page(main, 0));
        Await.until("the contacts", () -> Lists.texts(known, R.id.contact_picker_row_name).size() == 1);

        book.add("Carla Verdi", "+39555");
        Await.until("the new contact", () -> Lists.texts(known, R.id.contact_picker_row_name).size() == 2);
        assertEquals(Arrays.asList("Alice Rossi", "Carla Verdi"), Lists.texts(known, R.id.contact_picker_row_name));
    }

    @Test
    public void aContactPickedForANewMessageOpensTheConversation() throws Exception {
        AddressBook.install().add("Alice Rossi", "+39111");
        Intent compose = new Intent(RuntimeEnvironment.getApplication(), ContactSelectorActivity.class)
                .putExtra("actionType", ActionType.COMPOSE_NEW_MESSAGE);
        ContactSelectorActivity selector = Robolectric.buildActivity(ContactSelectorActivity.class, compose).setup().get();
        RecyclerView known = list(page(selector, 0));
        Await.until("the contacts", () -> Lists.texts(known, R.id.contact_picker_row_name).size() == 1);

        known.getChildAt(0).performClick();
        Intent conversation = shadowOf(selector).getNextStartedActivity();
        assertEquals(ContactHistoryActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(HistoryKind.MESSAGE_HISTORY, conversation.getSerializableExtra("HISTORY_TYPE"));
        assertEquals("+39111", conversation.getStringExtra("PHONE_NUMBER"));
        assertEquals("Alice Rossi", conversation.getStringExtra("CONTACT_NAME"));
        assertTrue(selector.isFinishing());
    }

    @Test
    public void aContactPickedForATransferIsHandedBackAsANumber() throws Exception {
        AddressBook.install().add("Alice Rossi", "+39 111");
        Intent transfer = new Intent(RuntimeEnvironment.getApplication(), ContactSelectorActivity.class)
                .putExtra("actionType", ActionType.TRANSFER_CALL);
        ContactSelectorActivity selector = Robolectric.buildActivity(ContactSelectorActivity.class, transfer).setup().get();
        RecyclerView known = list(page(selector, 0));
        Await.until("the contacts", () -> Lists.texts(known, R.id.contact_picker_row_name).size() == 1);

        known.getChildAt(0).performClick();
        assertEquals(1, shadowOf(selector).getResultCode());
        Intent result = shadowOf(selector).getResultIntent();
        assertEquals(ActionType.TRANSFER_CALL, result.getSerializableExtra("actionType"));
        assertEquals("+39111", result.getStringExtra("CONTACT_PHONE_NUMBER_INTENT_EXTRA"));
        assertTrue(selector.isFinishing());
    }

    /** Opens the contacts tab of the screen (the main screen or the contact selector) and a page of its pager. */
    private static Fragment page(FragmentActivity screen, int page) throws InterruptedException {
        ((ViewPager2) screen.findViewById(R.id.pager)).setCurrentItem(1, false);
        Await.until("the contacts tab", () -> screen.getSupportFragmentManager().findFragmentByTag("f1") != null);
        Fragment picker = screen.getSupportFragmentManager().findFragmentByTag("f1");
        ((ViewPager2) picker.getView().findViewById(R.id.contactPickerPager)).setCurrentItem(page, false);
        Await.until("the page", () -> picker.getChildFragmentManager().findFragmentByTag("f" + page) != null);
        return picker.getChildFragmentManager().findFragmentByTag("f" + page);
    }

    private static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.contact_picker_recycle_view);
    }
}
