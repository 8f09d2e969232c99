// Stand-in for the Paper server (no registry here serves it): what a player has open.
package org.bukkit.standin;

import java.util.List;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

class ViewImpl implements InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final String title;

    ViewImpl(HumanEntity player, Inventory top, String title) {
        this.player = player;
        this.top = top;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /** "title" (size), then one line per filled top slot: slot: MATERIAL "name" | lore | lore. */
    String render() {
        StringBuilder sb = new StringBuilder("\"").append(Text.plainLegacy(title)).append("\" (").append(top.getSize()).append(')');
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null) {
                continue;
            }
            sb.append("\n  ").append(slot).append(": ").append(item.getType());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                sb.append(" \"").append(Text.plainLegacy(meta.getDisplayName())).append('"');
            }
            List<String> lore = meta == null ? null : meta.getLore();
            if (lore != null) {
                lore.forEach(line -> sb.append(" | ").append(Text.plainLegacy(line)));
            }
        }
        return sb.toString();
    }
}
