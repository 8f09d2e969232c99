// Stand-in for the Paper API (no registry here serves it).
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    /** Null for a player this server has never seen. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** True once the player has joined this server. */
    boolean hasPlayedBefore();

    Player getPlayer();

    boolean isOp();

    void setOp(boolean value);
}
