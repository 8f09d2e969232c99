// Stand-in for the Paper API (no registry here serves it).
package io.papermc.paper.dialog;

/** The values of a dialog's inputs when a button was pressed. */
public interface DialogResponseView {
    /** The text typed into the input of that key, or null when there is no such input. */
    String getText(String key);
}
