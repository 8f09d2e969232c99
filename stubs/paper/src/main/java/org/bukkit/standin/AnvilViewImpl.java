// Stand-in for the Paper server (no registry here serves it): an anvil view made by MenuType.ANVIL.
package org.bukkit.standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.view.AnvilView;

public final class AnvilViewImpl extends ViewImpl implements AnvilView {
    public AnvilViewImpl(HumanEntity player, String title) {
        super(player, new AnvilInventoryImpl(title), title);
    }

    @Override
    public AnvilInventoryImpl getTopInventory() {
        return (AnvilInventoryImpl) super.getTopInventory();
    }

    @Override
    public String getRenameText() {
        return getTopInventory().getRenameText();
    }

    /** Players here have no experience levels, so repair costs change nothing. */
    @Override
    public void setRepairCost(int levels) {
    }

    @Override
    public void setRepairItemCountCost(int amount) {
    }

    @Override
    public void setMaximumRepairCost(int levels) {
    }
}
