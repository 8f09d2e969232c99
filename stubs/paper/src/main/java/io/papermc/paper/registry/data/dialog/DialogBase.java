// Stand-in for the Paper API (no registry here serves it).
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.util.List;
import net.kyori.adventure.text.Component;

/** What every dialog has: title, body, inputs, and what happens after a button. */
public record DialogBase(Component title, boolean canCloseWithEscape, DialogAfterAction afterAction,
        List<? extends DialogBody> body, List<? extends DialogInput> inputs) {

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    /**
     * Only two after-actions here; Paper also has WAIT_FOR_RESPONSE.
     */
    public enum DialogAfterAction {
        CLOSE,
        NONE
    }

    /**
     * Lacks the external title and pause settings of Paper's builder.
     */
    public static final class Builder {
        private final Component title;
        private boolean canCloseWithEscape = true;
        private DialogAfterAction afterAction = DialogAfterAction.CLOSE;
        private List<? extends DialogBody> body = List.of();
        private List<? extends DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        public Builder canCloseWithEscape(boolean value) {
            this.canCloseWithEscape = value;
            return this;
        }

        public Builder afterAction(DialogAfterAction value) {
            this.afterAction = value;
            return this;
        }

        public Builder body(List<? extends DialogBody> value) {
            this.body = List.copyOf(value);
            return this;
        }

        public Builder inputs(List<? extends DialogInput> value) {
            this.inputs = List.copyOf(value);
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, canCloseWithEscape, afterAction, body, inputs);
        }
    }
}
