/*
 * Decides whether a zMenu inventory is the expected one. When the inventory engine exposes a
 * backing file and an expected path is given, the absolute normalized paths are compared and that
 * result is final. Otherwise the GUI name, trimmed and with backslashes turned into forward
 * slashes, must equal one of the given names, ignoring case.
 */
package cc.garnorel.nrm.zmenu.gui;

import fr.maxlego08.menu.api.engine.BaseInventory;
import fr.maxlego08.menu.api.engine.InventoryEngine;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;

/** Matches a zMenu inventory by its backing file or, failing that, by GUI name. */
public final class ZMenuInventoryMatcher {

    private ZMenuInventoryMatcher() {
    }

    public static boolean matches(BaseInventory inventory, Path expectedFile, Collection<String> names) {
        if (inventory == null) return false;
        if (inventory instanceof InventoryEngine engine && engine.getMenuInventory() != null) {
            File file = engine.getMenuInventory().getFile();
            // A null file on either side falls through to matching by name.
            if (file != null && expectedFile != null) {
                return file.toPath().toAbsolutePath().normalize()
                        .equals(expectedFile.toAbsolutePath().normalize());
            }
        }

        String actual = inventory.getGuiName();
        if (actual == null) return false;
        String clean = actual.trim().replace('\\', '/');
        return names.stream().anyMatch(name -> name.equalsIgnoreCase(clean));
    }
}
