// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Typed values stored under namespaced keys. */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** Null when absent; IllegalArgumentException when the stored value is of another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
}
