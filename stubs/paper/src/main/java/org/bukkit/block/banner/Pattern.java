// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.block.banner;

import org.bukkit.DyeColor;

public record Pattern(DyeColor color, PatternType pattern) {
    public DyeColor getColor() {
        return color;
    }

    public PatternType getPattern() {
        return pattern;
    }
}
