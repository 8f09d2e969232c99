// Stand-in for zMenu (no registry here serves it): a loaded inventory opened as a chest for one player.
package fr.maxlego08.menu.standin;

import fr.maxlego08.menu.api.Inventory;
import fr.maxlego08.menu.api.engine.InventoryEngine;
import fr.maxlego08.menu.api.engine.ItemButton;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class OpenMenu implements InventoryEngine, InventoryHolder {
    private final Menu menu;
    private final org.bukkit.inventory.Inventory inventory;
    private final Map<Integer, Button> buttons;

    OpenMenu(Menu menu) {
        this.menu = menu;
        this.inventory = Bukkit.createInventory(this, menu.size, menu.title);
        if (menu.fillItem() != null) {
            for (int slot = 0; slot < menu.size; slot++) inventory.setItem(slot, menu.fillItem());
        }
        this.buttons = menu.buttons();
        buttons.forEach((slot, button) -> inventory.setItem(slot, button.item));
    }

    @Override
    public ItemButton addItem(int slot, ItemStack item, boolean refresh) {
        Button button = new Button(item, List.of());
        buttons.put(slot, button);
        inventory.setItem(slot, item);
        return button;
    }

    @Override
    public String getGuiName() {
        return menu.title;
    }

    @Override
    public Inventory getMenuInventory() {
        return menu;
    }

    @Override
    public org.bukkit.inventory.Inventory getInventory() {
        return inventory;
    }

    void click(Player player, InventoryClickEvent event) {
        Button button = buttons.get(event.getRawSlot());
        if (button != null) button.run(player, event);
    }
}
