package lookup;

import com.garvirio.android.contacts.PhoneNumberInfo;

import app.contacts.ContactsProvider;
import app.contacts.FavoritesDb;
import records.BasicRecord;
import records.KeyRecord;
import records.LevelRecord;
import records.PairRecord;
import records.Record;

import java.util.ArrayList;
import java.util.HashMap;

public final class PhoneNumberLookup {
    private static final PhoneNumberLookup INSTANCE = new PhoneNumberLookup();
    private final HashMap<Record, ArrayList<PhoneNumberInfo>> cache = new HashMap<>();

    public static PhoneNumberLookup getInstance() {
        return INSTANCE;
    }

    // The phone numbers behind a contact row: its address-book entry, its favourite, or the number itself.
    public synchronized ArrayList<PhoneNumberInfo> getNumbers(Record record) {
        ArrayList<PhoneNumberInfo> numbers = cache.get(record);
        if (numbers != null) {
            return numbers;
        }
        numbers = new ArrayList<>();
        if (record instanceof PairRecord) {
            PairRecord pair = (PairRecord) record;
            numbers.add(new PhoneNumberInfo(-1, 7, pair.getValue(), pair.getKey(), null));
        } else if (record instanceof LevelRecord) {
            PhoneNumberInfo info = FavoritesDb.getInstance().getPhoneNumberInfo(((LevelRecord) record).getLevel());
            if (info != null) {
                numbers.add(info);
            }
        } else if (record instanceof KeyRecord) {
            numbers.addAll(new ContactsProvider().getPhoneNumberInfos(((KeyRecord) record).getKey()));
        } else if (record instanceof BasicRecord) {
            numbers.addAll(new ContactsProvider().getPhoneNumberInfos(((BasicRecord) record).getKey()));
        }
        cache.put(record, numbers);
        return numbers;
    }

    // Forgets the numbers of one row, or of every row when null.
    public synchronized void refresh(Record record) {
        if (record == null) {
            cache.clear();
        } else {
            cache.remove(record);
        }
    }
}
