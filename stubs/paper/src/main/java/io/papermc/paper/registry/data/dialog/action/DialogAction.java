// Stand-in for the Paper API (no registry here serves it).
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;

public interface DialogAction {
    /** Runs the callback on the server when the button is pressed, within the options' uses and lifetime. */
    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClickAction(callback, options);
    }

    final class CustomClickAction implements DialogAction {
        private final DialogActionCallback callback;
        private final ClickCallback.Options options;

        private CustomClickAction(DialogActionCallback callback, ClickCallback.Options options) {
            this.callback = callback;
            this.options = options;
        }

        public DialogActionCallback callback() {
            return callback;
        }

        public ClickCallback.Options options() {
            return options;
        }
    }
}
