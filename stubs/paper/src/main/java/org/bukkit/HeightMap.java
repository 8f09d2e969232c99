// Stand-in for the Paper API (no registry here serves it).
package org.bukkit;

public enum HeightMap {
    MOTION_BLOCKING_NO_LEAVES
}
