// Stand-in for the Paper API (no registry here serves it).
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface DialogBody {
    static PlainMessageDialogBody plainMessage(Component contents) {
        return new PlainMessageDialogBody(contents);
    }
}
