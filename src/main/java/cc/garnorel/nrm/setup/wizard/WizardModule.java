/*
 * Contract for one wizard screen: it is opened for a player with their session, receives clicks,
 * and may react to closing, which does nothing by default.
 */
package cc.garnorel.nrm.setup.wizard;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

public interface WizardModule {
    String id();

    void open(Player player, WizardSession session);

    void handleClick(InventoryClickEvent event, WizardSession session);

    default void handleClose(InventoryCloseEvent event, WizardSession session) {
        // optional
    }
}
