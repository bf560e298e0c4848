// Stand-in for androidx.recyclerview.selection.StorageStrategy (recyclerview-selection is not served):
// names the key type of a tracker; this stand-in keeps no selection across instance state.
package androidx.recyclerview.selection;

public final class StorageStrategy<K> {
    private final Class<K> keyType;

    private StorageStrategy(Class<K> keyType) {
        this.keyType = keyType;
    }

    public static StorageStrategy<String> createStringStorage() {
        return new StorageStrategy<>(String.class);
    }

    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<>(Long.class);
    }
}
