// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS,
    HIDE_ATTRIBUTES,
    HIDE_ADDITIONAL_TOOLTIP
}
