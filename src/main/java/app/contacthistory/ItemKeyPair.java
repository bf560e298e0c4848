package app.contacthistory;

import app.contacthistory.ui.HistoryEntry;

import z0.r_2;

public final class ItemKeyPair extends r_2.a_2 {
    private final int itemKey;
    private final HistoryEntry item;

    public ItemKeyPair(final int n, final HistoryEntry item) {
        this.itemKey = n;
        this.item = item;
    }

    @Override
    public final int a() {
        return this.itemKey;
    }

    @Override
    public final Object b() {
        return this.item;
    }
}
