package com.garvirio.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;

import org.junit.Test;

/** A contact's number list keeps one entry per number, however the address book spells it. */
public class PhoneNumberInfoTest {

    @Test
    public void spellingsOfOneNumberAreOneEntry() {
        ArrayList<PhoneNumberInfo> numbers = new ArrayList<>();
        for (String spelling : new String[] {"+39 (06) 123-4567", "+390612 34567", "+39.06.1234567", "+39 06 7654321"}) {
            PhoneNumberInfo info = new PhoneNumberInfo(spelling);
            if (!numbers.contains(info)) {
                numbers.add(info);
            }
        }

        assertEquals(2, numbers.size());
        assertEquals(new PhoneNumberInfo("+39 (06) 123-4567").hashCode(), new PhoneNumberInfo("+390612 34567").hashCode());
        assertNotEquals(new PhoneNumberInfo("+39 06 1234567"), new PhoneNumberInfo("+39 06 1234568"));
    }
}
