// Stand-in for the Paper API (no registry here serves it).
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/** A field of a dialog; its value reaches the button's callback under its key. */
public interface DialogInput {
    String key();

    static TextDialogInput.Builder text(String key, Component label) {
        return new TextDialogInput.Builder(key, label);
    }
}
