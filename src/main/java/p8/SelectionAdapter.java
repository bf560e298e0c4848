package p8;

import androidx.recyclerview.selection.ItemKeyProvider;

import app.model.Conversation;
import records.BasicRecord;
import records.KeyRecord;
import records.LevelRecord;
import records.PairRecord;
import records.Record;

import java.util.ArrayList;
import java.util.HashMap;

public final class SelectionAdapter extends ItemKeyProvider<String> {
    private final ArrayList<Record> records;
    private final HashMap<String, Integer> positions = new HashMap<>();

    public SelectionAdapter(ArrayList<Record> records) {
        this.records = records;
        refreshKeys();
    }

    public void refreshKeys() {
        positions.clear();
        for (int i = 0; i < records.size(); i++) {
            positions.put(keyOf(records.get(i)), i);
        }
    }

    @Override
    public String getKey(int position) {
        return keyOf(records.get(position));
    }

    @Override
    public int getPosition(String key) {
        Integer position = positions.get(key);
        return position != null ? position : -1;
    }

    private static String keyOf(Record record) {
        if (record instanceof Conversation) {
            return String.valueOf(((Conversation) record).getTimestamp());
        } else if (record instanceof KeyRecord) {
            return ((KeyRecord) record).getKey();
        } else if (record instanceof PairRecord) {
            return ((PairRecord) record).getKey();
        } else if (record instanceof BasicRecord) {
            return ((BasicRecord) record).getKey();
        } else if (record instanceof LevelRecord) {
            return ((LevelRecord) record).getNote();
        }
        return record.getValue();
    }
}
