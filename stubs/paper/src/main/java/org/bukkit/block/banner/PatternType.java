// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.block.banner;

public enum PatternType {
    SKULL
}
