// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.session.SessionOwner;

import java.util.UUID;

import org.bukkit.entity.Player;

public class BukkitPlayer implements SessionOwner {
    private final Player player;

    public BukkitPlayer(Player player) {
        this.player = player;
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }
}
