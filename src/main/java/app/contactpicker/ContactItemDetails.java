package app.contactpicker;

import androidx.recyclerview.selection.ItemDetailsLookup;

import app.model.Conversation;
import records.KeyRecord;
import records.PairRecord;
import records.Record;

/** Selection details of a contact picker row: a group by its id, a contact by its key. */
public final class ContactItemDetails extends ItemDetailsLookup.ItemDetails<String> {
    private final int position;
    private final Record record;

    public ContactItemDetails(int position, Record record) {
        this.position = position;
        this.record = record;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public String getSelectionKey() {
        if (record instanceof Conversation) {
            return String.valueOf(((Conversation) record).getTimestamp());
        } else if (record instanceof KeyRecord) {
            return ((KeyRecord) record).getKey();
        } else if (record instanceof PairRecord) {
            return ((PairRecord) record).getKey();
        }
        return null;
    }
}
