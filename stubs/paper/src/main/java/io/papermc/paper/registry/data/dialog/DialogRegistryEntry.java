// Stand-in for the Paper API (no registry here serves it).
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import org.bukkit.standin.DialogImpl;

public interface DialogRegistryEntry {
    DialogBase base();

    DialogType type();

    final class Builder {
        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }

        /**
         * Builds the dialog directly here; Paper's builder has no build method, and Paper builds
         * the entry itself.
         */
        public Dialog build() {
            if (base == null || type == null) {
                throw new IllegalStateException("A dialog needs a base and a type");
            }
            return new DialogImpl(base, type);
        }
    }
}
