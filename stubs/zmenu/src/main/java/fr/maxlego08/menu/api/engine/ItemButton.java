// Stand-in for the zMenu API (no registry here serves it): a clickable item in an open inventory.
package fr.maxlego08.menu.api.engine;

import java.util.function.Consumer;

import org.bukkit.event.inventory.InventoryClickEvent;

public interface ItemButton {
    ItemButton setClick(Consumer<InventoryClickEvent> click);
}
