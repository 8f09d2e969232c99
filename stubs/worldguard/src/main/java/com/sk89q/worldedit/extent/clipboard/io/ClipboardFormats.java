// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.File;
import java.util.Collection;
import java.util.List;

/** The stand-in knows one format, its own text schematic (alias "schem"). */
public final class ClipboardFormats {
    private static final List<ClipboardFormat> ALL = List.of(new ClipboardFormat("standin-schematic", "schem"));

    private ClipboardFormats() {
    }

    public static ClipboardFormat findByAlias(String alias) {
        for (ClipboardFormat format : ALL) {
            if (format.getAliases().contains(alias.toLowerCase(java.util.Locale.ROOT))) return format;
        }
        return null;
    }

    /** The format whose header the file starts with, or null. */
    public static ClipboardFormat findByFile(File file) {
        for (ClipboardFormat format : ALL) {
            if (format.isFormat(file)) return format;
        }
        return null;
    }

    public static Collection<ClipboardFormat> getAll() {
        return ALL;
    }
}
