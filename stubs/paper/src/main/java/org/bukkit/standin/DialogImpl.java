// Stand-in for the Paper server (no registry here serves it): a dialog made by Dialog.create.
package org.bukkit.standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.ConfirmationType;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.List;

public record DialogImpl(DialogBase base, DialogType type) implements Dialog, DialogRegistryEntry {
    List<ActionButton> buttons() {
        return type instanceof ConfirmationType c ? List.of(c.yesButton(), c.noButton()) : List.of();
    }
}
