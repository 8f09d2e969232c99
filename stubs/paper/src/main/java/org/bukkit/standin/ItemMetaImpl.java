// Stand-in for the Paper server (no registry here serves it): item meta.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMetaImpl implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private DataContainer data = new DataContainer();

    /** Fresh meta of the kind the material has: skull meta for heads, banner meta for banners. */
    public static ItemMeta forType(Material type) {
        // Only heads and banners get their own meta kind here; the server also gives books,
        // potions, leather armour and other items their own meta.
        if (type == Material.PLAYER_HEAD) {
            return new SkullMetaImpl();
        }
        return type.name().endsWith("_BANNER") ? new BannerMetaImpl() : new ItemMetaImpl();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> value) {
        lore = value == null ? null : new ArrayList<>(value);
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored: the server refuses a level outside the enchantment's
        // range, returning false, unless told to ignore it.
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public ItemMetaImpl clone() {
        try {
            ItemMetaImpl copy = (ItemMetaImpl) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMetaImpl m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.enchants.equals(enchants) && m.flags.equals(flags) && m.data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, data);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants + ", flags=" + flags + ", data=" + data + "}";
    }
}
