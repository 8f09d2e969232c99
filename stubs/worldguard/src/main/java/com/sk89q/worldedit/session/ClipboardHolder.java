// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.extent.clipboard.Clipboard;

public class ClipboardHolder {
    private final Clipboard clipboard;

    public ClipboardHolder(Clipboard clipboard) {
        this.clipboard = clipboard;
    }

    /**
     * Unlike WorldEdit, no holder transform reaches the paste here.
     */
    public PasteBuilder createPaste(Extent target) {
        return new PasteBuilder(clipboard, target);
    }
}
