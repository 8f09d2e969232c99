// Stand-in for the Paper API (no registry here serves it).
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/**
 * Lacks Paper's label-visibility and multiline options.
 */
public record TextDialogInput(String key, Component label, String initial, int maxLength, int width) implements DialogInput {

    public static final class Builder {
        private final String key;
        private final Component label;
        private String initial = "";
        private int maxLength = 32;
        private int width = 200;

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder initial(String value) {
            this.initial = value;
            return this;
        }

        public Builder maxLength(int value) {
            this.maxLength = value;
            return this;
        }

        public Builder width(int value) {
            this.width = value;
            return this;
        }

        public TextDialogInput build() {
            return new TextDialogInput(key, label, initial, maxLength, width);
        }
    }
}
