// Stand-in for the zMenu API (no registry here serves it): an inventory loaded from a YAML file.
package fr.maxlego08.menu.api;

import java.io.File;

public interface Inventory {
    File getFile();

    String getFileName();
}
