/*
 * Thin facade over LanguageService that exposes translation as components or legacy strings, sends
 * translated messages to command senders and creates inventories with translated titles.
 */
package cc.garnorel.nrm.i18n;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class MessageManager {
    private final LanguageService languageService;

    public MessageManager(LanguageService languageService) {
        this.languageService = Objects.requireNonNull(languageService, "languageService");
    }

    public Component component(String key, Object... args) {
        return languageService.component(key, args);
    }

    public String legacy(String key, Object... args) {
        return languageService.translate(key, args);
    }

    public List<String> legacy(List<String> lines) {
        return languageService.translate(lines);
    }

    /**
     * A null target is ignored; the message is sent as a component, not flattened text.
     */
    public void send(CommandSender target, String key, Object... args) {
        if (target == null) return;
        target.sendMessage(component(key, args));
    }

    /**
     * The title is passed as a legacy string, so its formatting travels as section codes.
     */
    public Inventory createInventory(InventoryHolder holder, int size, String titleKey, Object... args) {
        return Bukkit.createInventory(holder, size, legacy(titleKey, args));
    }
}
