// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;

/** An online player; showDialog/closeDialog come from Adventure's Audience. */
public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    String getName();

    @Override
    boolean isOp();

    boolean isFlying();

    boolean performCommand(String command);

    void updateInventory();

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
            double offsetX, double offsetY, double offsetZ, double extra, T data);
}
