package com.garvirio.android.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.beta.R;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.ActionType;
import testing.AddressBook;
import testing.Await;
import testing.Lists;
import testing.Singletons;

/** The member selector of a new group: it lists the address book's contacts to choose from. */
@RunWith(RobolectricTestRunner.class)
public class ContactSelectorActivity_Test {

    @After
    public void forgetSingletons() throws Exception {
        Singletons.reset();
    }

    @Test
    public void aNewGroupsSelectorListsTheContacts() throws Exception {
        AddressBook.install().add("Alice Rossi", "+39111");
        Intent select = new Intent(RuntimeEnvironment.getApplication(), ContactSelectorActivity_.class)
                .putExtra("actionType", ActionType.CREATE_NEW_GROUP).putExtra("name", "Team").putExtra("allowUsers", 10);
        ContactSelectorActivity_ selector = Robolectric.buildActivity(ContactSelectorActivity_.class, select).setup().get();
        RecyclerView list = selector.findViewById(R.id.contact_picker_recycle_view);
        Await.until("the contacts", () -> !Lists.texts(list, R.id.contact_picker_row_name).isEmpty());
        assertEquals(Collections.singletonList("Alice Rossi"), Lists.texts(list, R.id.contact_picker_row_name));
    }
}
