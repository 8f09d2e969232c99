// Stand-in for the Paper server (no registry here serves it): a player head's meta.
package org.bukkit.standin;

import java.util.Objects;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

final class SkullMetaImpl extends ItemMetaImpl implements SkullMeta {
    private OfflinePlayer owner;

    @Override
    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player;
        return true;
    }

    @Override
    public SkullMetaImpl clone() {
        return (SkullMetaImpl) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(id(((SkullMetaImpl) o).owner), id(owner));
    }

    private static Object id(OfflinePlayer p) {
        return p == null ? null : p.getUniqueId();
    }

    /**
     * Unlike Bukkit's skull meta, the owner is left out of this hash.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
