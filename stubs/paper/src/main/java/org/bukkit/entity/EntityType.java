// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.entity;

public enum EntityType {
    PLAYER(true),
    ARMOR_STAND(false),
    CHICKEN(true),
    COW(true),
    PIG(true),
    SHEEP(true),
    VILLAGER(true),
    ZOMBIE(true);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }
}
