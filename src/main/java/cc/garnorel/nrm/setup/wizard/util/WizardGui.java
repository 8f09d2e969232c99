package cc.garnorel.nrm.setup.wizard.util;

import cc.garnorel.nrm.i18n.I18n;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Static item helpers shared by the wizard screens.
 */
public final class WizardGui {
    private WizardGui() {}

    /**
     * Holds the bare id an icon stands for, so a click never depends on the coloured display name.
     * The helpers are static and have no plugin at hand, so the key names its namespace itself.
     */
    private static final NamespacedKey VALUE_KEY = new NamespacedKey("nrm", "wizard_value");

    /**
     * Name and lore go through I18n. An empty lore list leaves the item without lore.
     */
    public static ItemStack item(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(I18n.t(name));
            if (lore != null && !lore.isEmpty()) meta.setLore(I18n.t(lore));
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * An item that carries value for value() to read back. For example valueItem(BOOK, "shop_a",
     * "§dshop_a", lore) shows the coloured name and value() returns "shop_a".
     */
    public static ItemStack valueItem(Material mat, String value, String name, List<String> lore) {
        return tagValue(item(mat, name, lore), value);
    }

    /**
     * Stores value in the item's persistent data and returns the same item. A null item or value
     * leaves it untagged.
     */
    public static ItemStack tagValue(ItemStack it, String value) {
        if (it == null || value == null) return it;
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(VALUE_KEY, PersistentDataType.STRING, value);
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Null for a null item and for items that were never tagged.
     */
    public static String value(ItemStack it) {
        if (it == null || !it.hasItemMeta()) return null;
        return it.getItemMeta().getPersistentDataContainer().get(VALUE_KEY, PersistentDataType.STRING);
    }

    /**
     * The display name with its colour codes, or null when the item has none.
     */
    public static String displayName(ItemStack it) {
        if (it == null || !it.hasItemMeta()) return null;
        ItemMeta meta = it.getItemMeta();
        return meta.hasDisplayName() ? meta.getDisplayName() : null;
    }

    public static String stripColor(String s) {
        return s == null ? null : ChatColor.stripColor(s);
    }

    public static String nullSafe(String s) {
        return s == null ? "-" : s;
    }

    /**
     * At most two decimals, without trailing zeros: 3000.0 gives "3000", 12.5 gives "12.5" and
     * 0.125 gives "0.13".
     */
    public static String trimMoney(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * Only empty slots are filled, so items placed earlier are kept. The filler is a stained
     * glass pane, which WizardLayout skips when it re-lays page content.
     */
    public static void fill(Inventory inv) {
        ItemStack pane = item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack cur = inv.getItem(i);
            if (cur == null || cur.getType().isAir()) inv.setItem(i, pane);
        }
    }
}
