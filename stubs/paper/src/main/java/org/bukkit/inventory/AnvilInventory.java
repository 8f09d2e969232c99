// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
    /** What the player typed into the rename box. */
    String getRenameText();
}
