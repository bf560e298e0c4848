/*
 * Supplies string selection keys for the chat list: message entries are keyed by UUID and Message2
 * items by receiver id, and a prebuilt map turns keys back into positions. buildIndex must run
 * after the list changes and before any getPosition call, because the map is null until then.
 */
package com.garvirio.android.activity;

import androidx.recyclerview.selection.ItemKeyProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.model.Message2;

final class SectionIndexAdapter extends ItemKeyProvider<String> {

    private final List<HistoryEntry> items;

    private HashMap indexMap;

    SectionIndexAdapter(ArrayList items) {
        this.items = items;
    }

    void buildIndex() {
        indexMap = new HashMap(items.size());
        int position = 0;
        for (HistoryEntry item : items) {
            if (item instanceof MessageEntry) {
                // If two items share a key, the later position replaces the earlier one.
                indexMap.put(((MessageEntry) item).getUuid(), position);
            } else if (item instanceof Message2) {
                indexMap.put(((Message2) item).getReceiverId(), position);
            }
            position++;
        }
    }

    @Override
    public int getPosition(String key) {
        return getPositionForKey((String) key);
    }

    public int getPositionForKey(String key) {
        Integer position = (Integer) this.indexMap.get(key);
        // Keys that are not in the index give -1.
        return position != null ? position : -1;
    }

    @Override
    public String getKey(int position) {
        HistoryEntry item = items.get(position);
        if (item instanceof Message2) {
            return ((Message2) item).getReceiverId();
        } else if (item instanceof MessageEntry) {
            return ((MessageEntry) item).getUuid();
        }
        return null;
    }

}
