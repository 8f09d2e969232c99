// Stand-in for the Paper API (no registry here serves it).
package org.bukkit;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/** The materials the plugin names, plus a few plain blocks and a sign for the console. */
public enum Material {
    AIR, ANVIL, ARROW, AXOLOTL_SPAWN_EGG, BARRIER, BEACON, BELL, BLACK_BANNER, BLACK_STAINED_GLASS_PANE,
    BLAST_FURNACE, BOOK, BRICKS, CHERRY_DOOR, CHEST, CLOCK, COMPARATOR, COMPASS, COPPER_NUGGET, DIAMOND,
    DIAMOND_BLOCK, DIRT, EMERALD, EMERALD_BLOCK, ENDER_CHEST, FURNACE, GLOWSTONE_DUST, GOLD_BLOCK, GOLD_INGOT,
    GOLD_NUGGET, GRASS_BLOCK, GRAY_DYE, GRAY_STAINED_GLASS_PANE, IRON_NUGGET, IRON_SWORD, LAVA_BUCKET, LEVER,
    LIGHT_BLUE_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE, LIME_CONCRETE, LIME_DYE, MAP, MUSIC_DISC_11,
    MUSIC_DISC_13, MUSIC_DISC_5, MUSIC_DISC_BLOCKS, MUSIC_DISC_CAT, MUSIC_DISC_CHIRP, MUSIC_DISC_FAR,
    MUSIC_DISC_MALL, MUSIC_DISC_MELLOHI, MUSIC_DISC_OTHERSIDE, MUSIC_DISC_PIGSTEP, MUSIC_DISC_RELIC,
    MUSIC_DISC_STAL, MUSIC_DISC_STRAD, MUSIC_DISC_WAIT, MUSIC_DISC_WARD, NAME_TAG, NETHER_STAR, OAK_DOOR,
    OAK_SIGN, OBSERVER, PAPER, PLAYER_HEAD, PURPLE_STAINED_GLASS_PANE, RECOVERY_COMPASS, REDSTONE, RED_CONCRETE,
    RED_DYE, REPEATER, SMITHING_TABLE, SPAWNER, SPECTRAL_ARROW, STONE, SUNFLOWER, TNT, WHITE_BANNER, WOODEN_AXE,
    WRITABLE_BOOK;

    private static final Set<Material> SOLID = EnumSet.of(ANVIL, BARRIER, BEACON, BELL, BLACK_STAINED_GLASS_PANE,
            BLAST_FURNACE, BRICKS, CHERRY_DOOR, CHEST, DIAMOND_BLOCK, DIRT, EMERALD_BLOCK, ENDER_CHEST, FURNACE,
            GOLD_BLOCK, GRASS_BLOCK, GRAY_STAINED_GLASS_PANE, LIGHT_BLUE_STAINED_GLASS_PANE,
            LIGHT_GRAY_STAINED_GLASS_PANE, LIME_CONCRETE, OAK_DOOR, OBSERVER, PURPLE_STAINED_GLASS_PANE,
            RED_CONCRETE, SMITHING_TABLE, SPAWNER, STONE, TNT);

    public boolean isAir() {
        return this == AIR;
    }

    /** Blocks that stop movement; items, air, signs, banners and redstone parts are not solid. */
    public boolean isSolid() {
        return SOLID.contains(this);
    }

    /** Reads "stone", "minecraft:stone" or "STONE"; null when there is no such material. */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (n.startsWith("MINECRAFT:")) {
            n = n.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
