// Stand-in for the zMenu API (no registry here serves it): an open inventory built from a loaded one.
package fr.maxlego08.menu.api.engine;

import fr.maxlego08.menu.api.Inventory;

public interface InventoryEngine extends BaseInventory {
    Inventory getMenuInventory();
}
