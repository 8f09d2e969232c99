/*
 * Static helpers for an inventory GUI that edits WorldGuard region flags. typeOf and categorize
 * sort a flag into an editor kind and a menu group, while button and fill build the display items.
 * parseList, joinList and formatLocationValue turn user input and player positions into stored
 * text. Every label goes through I18n, so the output depends on whether a message manager has been
 * bound.
 */
package cc.garnorel.nrm.gui.util;

import cc.garnorel.nrm.i18n.I18n;

import com.sk89q.worldguard.protection.flags.BooleanFlag;
import com.sk89q.worldguard.protection.flags.DoubleFlag;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.IntegerFlag;
import com.sk89q.worldguard.protection.flags.LocationFlag;
import com.sk89q.worldguard.protection.flags.SetFlag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.StringFlag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI helper utilities.
 */
public final class FlagGuiUtil {
    private FlagGuiUtil() {}

    /**
     * Menu groups for flags, each with a display title and an icon material.
     */
    public enum Category {
        BUILD("Build & Blocks", Material.BRICKS),
        CONTAINERS("Containers & Inventory", Material.CHEST),
        INTERACTION("Interaction", Material.LEVER),
        COMBAT("Combat & Damage", Material.IRON_SWORD),
        MOBS("Mobs & Spawning", Material.SPAWNER),
        ENVIRONMENT("Environment", Material.GRASS_BLOCK),
        ACCESS("Access", Material.OAK_DOOR),
        MISC("Misc", Material.PAPER);

        public final String title;
        public final Material icon;

        Category(String title, Material icon) {
            this.title = title;
            this.icon = icon;
        }

        /**
         * Matches the exact, case-sensitive constant name; null input or an unknown name gives
         * null instead of an exception.
         */
        public static Category safeValue(String id) {
            if (id == null) return null;
            try { return Category.valueOf(id); } catch (Exception ignored) { return null; }
        }
    }

    /**
     * Editor kinds chosen by typeOf, one per supported WorldGuard flag class.
     */
    public enum FlagType { STATE, INT, DOUBLE, BOOLEAN, STRING, SET, LOCATION }

    /**
     * Only empty slots (getItem returns null) are covered, so buttons placed beforehand stay; call
     * it after laying out the real items.
     */
    public static void fill(Inventory inv) {
        ItemStack pane = button(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) == null) inv.setItem(i, pane);
    }

    /**
     * If the item has no meta, a plain unnamed item of the material is returned.
     */
    public static ItemStack button(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // The name gets the aqua prefix before translation, so the result keeps that color
            // unless the message manager changes it.
            meta.setDisplayName(I18n.t("§b" + name));
            List<String> out = new ArrayList<>();
            for (String l : lore) out.add(I18n.t("§7" + l));
            // Each lore line is passed through the single-string I18n.t and then the whole list
            // through the list overload, so lines go through two passes when a manager is bound.
            meta.setLore(I18n.t(out));
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Null passes through as null rather than being turned into an empty string.
     */
    public static String stripColor(String s) { return s == null ? null : ChatColor.stripColor(s); }

    /**
     * Checks run in order and the first matching class wins; any flag class not listed falls
     * through to STRING.
     */
    public static FlagType typeOf(Flag<?> flag) {
        if (flag instanceof StateFlag) return FlagType.STATE;
        if (flag instanceof IntegerFlag) return FlagType.INT;
        if (flag instanceof DoubleFlag) return FlagType.DOUBLE;
        if (flag instanceof BooleanFlag) return FlagType.BOOLEAN;
        if (flag instanceof SetFlag) return FlagType.SET;
        if (flag instanceof LocationFlag) return FlagType.LOCATION;
        if (flag instanceof StringFlag) return FlagType.STRING;
        return FlagType.STRING;
    }

    /**
     * Substring checks on the lowercased name run in a fixed order and the first hit wins, so
     * "mob-damage" contains "damage" and lands in COMBAT before the "mob" check is reached.
     */
    public static Category categorize(String flag) {
        if (flag == null) return Category.MISC;
        String k = flag.toLowerCase(Locale.ROOT);
        if (k.contains("build") || k.contains("block")) return Category.BUILD;
        if (k.contains("chest") || k.contains("container") || k.contains("inventory")) return Category.CONTAINERS;
        if (k.contains("use") || k.contains("interact") || k.contains("button") || k.contains("lever") || k.contains("door")) return Category.INTERACTION;
        if (k.contains("pvp") || k.contains("damage") || k.contains("invincible")) return Category.COMBAT;
        if (k.contains("mob") || k.contains("spawn") || k.contains("animal") || k.contains("monster")) return Category.MOBS;
        if (k.contains("weather") || k.contains("fire") || k.contains("lava") || k.contains("water") || k.contains("ice") || k.contains("snow") || k.contains("lightning")) return Category.ENVIRONMENT;
        if (k.contains("entry") || k.contains("exit") || k.contains("teleport") || k.contains("portal")) return Category.ACCESS;
        return Category.MISC;
    }

    /**
     * Splits on commas, trims each piece and drops blanks, so "a, ,b" gives [a, b]; null or blank
     * input gives a new empty mutable list.
     */
    public static List<String> parseList(String raw) {
        if (raw == null || raw.isBlank()) return new ArrayList<>();
        String[] parts = raw.split(",");
        List<String> out = new ArrayList<>();
        for (String p : parts) { String v = p.trim(); if (!v.isBlank()) out.add(v); }
        return out;
    }

    /**
     * The list must not be null, but null, blank and padded entries are dropped or trimmed;
     * entries containing commas would split apart again in parseList.
     */
    public static String joinList(List<String> items) {
        List<String> clean = new ArrayList<>();
        for (String s : items) { if (s == null) continue; String v = s.trim(); if (!v.isBlank()) clean.add(v); }
        return String.join(",", clean);
    }

    /**
     * Builds "world,x,y,z,yaw,pitch" and uses "world" as the name if the player has no world.
     */
    public static String formatLocationValue(Player p) {
        String world = p.getWorld() == null ? "world" : p.getWorld().getName();
        Location loc = p.getLocation();
        // Block coordinates are floored, so a player at x 10.7, z -3.2 with yaw 90 and pitch 0
        // gives "world,10,64,-4,90.0,0.0" at y 64.
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        float yaw = loc.getYaw();
        float pitch = loc.getPitch();
        return world + "," + x + "," + y + "," + z + "," + yaw + "," + pitch;
    }
}
