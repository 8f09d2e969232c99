// Stand-in for the Paper API (no registry here serves it).
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

/** Two buttons: yes and no. */
public record ConfirmationType(ActionButton yesButton, ActionButton noButton) implements DialogType {
}
