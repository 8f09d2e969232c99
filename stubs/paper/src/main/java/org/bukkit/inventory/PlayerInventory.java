// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.inventory;

/** 36 storage slots (0-8 the hotbar), then 4 armour slots and the off hand. */
public interface PlayerInventory extends Inventory {
}
