// Stand-in for zMenu (no registry here serves it): a button of an open inventory, running its click or its commands.
package fr.maxlego08.menu.standin;

import fr.maxlego08.menu.api.engine.ItemButton;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public final class Button implements ItemButton {
    final ItemStack item;
    private final List<String> commands;
    private Consumer<InventoryClickEvent> click;

    Button(ItemStack item, List<String> commands) {
        this.item = item;
        this.commands = commands;
    }

    @Override
    public ItemButton setClick(Consumer<InventoryClickEvent> click) {
        this.click = click;
        return this;
    }

    void run(Player player, InventoryClickEvent event) {
        if (click != null) {
            click.accept(event);
            return;
        }
        for (String command : commands) {
            String line = command.trim().replace("%player%", player.getName());
            player.performCommand(line.startsWith("/") ? line.substring(1) : line);
        }
    }
}
