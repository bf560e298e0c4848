// Stand-in for androidx.recyclerview.selection.ItemKeyProvider (recyclerview-selection is not served).
// Every provider here is looked up like a mapped one: by any position and any key at any time.
package androidx.recyclerview.selection;

public abstract class ItemKeyProvider<K> {
    public static final int SCOPE_MAPPED = 0;

    protected ItemKeyProvider() {
    }

    protected ItemKeyProvider(int scope) {
    }

    public abstract K getKey(int position);

    public abstract int getPosition(K key);
}
