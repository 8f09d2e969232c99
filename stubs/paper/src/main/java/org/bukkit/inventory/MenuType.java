// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.standin.AnvilViewImpl;

/** Kinds of menu a view can be made of; open the created view with HumanEntity.openInventory(view). */
public interface MenuType {
    Typed<AnvilView> ANVIL = (player, title) ->
            new AnvilViewImpl(player, PlainTextComponentSerializer.plainText().serialize(title));

    interface Typed<V extends InventoryView> extends MenuType {
        V create(HumanEntity player, Component title);
    }
}
