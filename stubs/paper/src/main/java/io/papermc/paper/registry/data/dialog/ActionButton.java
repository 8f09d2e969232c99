// Stand-in for the Paper API (no registry here serves it).
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import net.kyori.adventure.text.Component;

/** A dialog button; its action (if any) runs when pressed. */
public record ActionButton(Component label, DialogAction action) {

    public static Builder builder(Component label) {
        return new Builder(label);
    }

    public static final class Builder {
        private final Component label;
        private DialogAction action;

        private Builder(Component label) {
            this.label = label;
        }

        public Builder action(DialogAction action) {
            this.action = action;
            return this;
        }

        public ActionButton build() {
            return new ActionButton(label, action);
        }
    }
}
