// Stand-in for Bukkit's PersistentDataContainer: typed values under namespaced keys.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    /** Null when the key is missing or holds another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
    void remove(NamespacedKey key);
}
