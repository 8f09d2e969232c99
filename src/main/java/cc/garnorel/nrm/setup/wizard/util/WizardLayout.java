package cc.garnorel.nrm.setup.wizard.util;

import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Shared layout/render helpers for wizard inventories.
 *
 * <p>Canonical slot architecture:</p>
 * <ul>
 *   <li>Row 0 is passive chrome (styled frame), not interactive controls.</li>
 *   <li>Draft Summary lives at {@link #OBSERVER_SLOT}.</li>
 *   <li>Admin Management lives at {@link #ADMIN_SLOT}.</li>
 *   <li>Row 4 controls are centered: Back {@link #BACK_SLOT}, Home {@link #HOME_SLOT},
 * Next/Publish {@link #NEXT_SLOT} for all three-element footers.</li>
 * </ul>
 */
public final class WizardLayout {
    private WizardLayout() {}

    /**
     * Six rows of nine slots. apply leaves any inventory of another size untouched.
     */
    public static final int SIZE = 54;

    /** Header (row 1) controls. */
    public static final int OBSERVER_SLOT = 10;
    public static final int[] HEADER_FILL_SLOTS = {11, 12, 13, 14, 15};
    public static final int ADMIN_SLOT = 16;

    /** Page indicator slot. */
    public static final int PAGE_SLOT = 42;

    /** Footer controls (row 4 centered cluster). */
    public static final int BACK_SLOT = 37;
    public static final int HOME_SLOT = 40;
    public static final int NEXT_SLOT = 43;

    /** Frame slots: top row, bottom row and the left/right edges of the content area. */
    public static final int[] BORDER_SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 17, 18, 26, 27, 35, 36, 44, 45, 46, 47, 48,
            49, 50, 51, 52, 53};

    /** Content slots exclude reserved/chrome/footer slots. */
    public static final int[] CONTENT_SLOTS = buildContentSlots();

    /** Footer renderer helper: caller decides which buttons are valid. */
    public record Footer(ItemStack back, ItemStack home, ItemStack next) {}


    public static void apply(Inventory inv, WizardSession session, WizardRouter router, WizardProgress.Step activeStep, Footer footer) {
        apply(inv, session, router, activeStep, footer, null);
    }

    /**
     * Apply shared frame, header and footer, re-laying existing page items into the content slots.
     */
    public static void apply(Inventory inv, WizardSession session, WizardRouter router, WizardProgress.Step activeStep, Footer footer, ItemStack pageIndicator) {
        if (inv == null || inv.getSize() != SIZE) return;

        // Collect existing page items (outside the frame, ignoring glass panes) to re-place them afterwards.
        List<ItemStack> content = new ArrayList<>();
        // Only border slots and glass panes are skipped. Any other item is carried over as
        // content, in scan order, including one sitting in a header or footer slot.
        for (int i = 0; i < inv.getSize(); i++) {
            if (isBorder(i)) continue;
            ItemStack it = inv.getItem(i);
            if (isSkippable(it)) continue;
            content.add(it);
        }

        // The inventory is cleared and redrawn only after its items were captured above. Without
        // that capture, clearing would lose the page content.
        inv.clear();
        WizardGui.fill(inv);
        renderFrame(inv);
        renderHeader(inv, session);
        if (pageIndicator != null) {
            inv.setItem(PAGE_SLOT, pageIndicator);
        }
        if (footer != null) {
            if (footer.back() != null) inv.setItem(BACK_SLOT, footer.back());
            if (footer.home() != null) inv.setItem(HOME_SLOT, footer.home());
            if (footer.next() != null) inv.setItem(NEXT_SLOT, footer.next());
        }
        // Items beyond the number of content slots are dropped. There are 17 slots, so an 18th
        // item is discarded.
        for (int i = 0; i < content.size() && i < CONTENT_SLOTS.length; i++) {
            inv.setItem(CONTENT_SLOTS[i], content.get(i));
        }
    }

    private static void renderHeader(Inventory inv, WizardSession session) {
        // Draft Summary (single canonical slot)
        List<String> summary = new ArrayList<>();
        summary.add("§7Region: §f" + WizardGui.nullSafe(session.selectedRegionTemplateId()));
        summary.add("§7Flags: §f" + WizardGui.nullSafe(session.selectedFlagTemplateId()));
        summary.add("§7Prices: §f" + WizardGui.nullSafe(session.selectedPricePlanId()));
        summary.add("§7Publish: §f" + WizardGui.nullSafe(session.selectedPublishTemplateId()));
        inv.setItem(OBSERVER_SLOT, WizardGui.item(Material.OBSERVER, "§bDraft Summary", summary));


        // Fill the rest of the header row with passive filler.
        ItemStack headerFill = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        for (int slot : HEADER_FILL_SLOTS) inv.setItem(slot, headerFill);
        // Admin Management (single canonical slot)
        inv.setItem(ADMIN_SLOT, WizardGui.item(Material.FURNACE, "§6Admin Management", List.of(
                "§7Global server tools",
                "§7Path tracing + infrastructure"
        )));
    }

    /**
     * Everything not reserved here becomes a content slot, so any new fixed control slot must be
     * added here as well.
     */
    private static boolean isReserved(int slot) {
        if (slot == OBSERVER_SLOT || slot == ADMIN_SLOT || slot == PAGE_SLOT) return true;
        for (int s : HEADER_FILL_SLOTS) if (s == slot) return true;
        if (slot == BACK_SLOT || slot == HOME_SLOT || slot == NEXT_SLOT) return true;
        return isBorder(slot);
    }

    private static boolean isBorder(int slot) {
        for (int s : BORDER_SLOTS) if (s == slot) return true;
        return false;
    }

    private static boolean isSkippable(ItemStack it) {
        if (it == null || it.getType().isAir()) return true;
        // Any stained glass pane colour counts as filler, which covers both the frame panes and
        // the header fill.
        return it.getType().name().endsWith("_STAINED_GLASS_PANE");
    }

    /**
     * Runs during class initialization. It relies on HEADER_FILL_SLOTS and BORDER_SLOTS being
     * declared above CONTENT_SLOTS. The result is 19-25, 28-34, then 38, 39 and 41, which is 17
     * slots.
     */
    private static int[] buildContentSlots() {
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < SIZE; i++) {
            if (isReserved(i)) continue;
            slots.add(i);
        }
        return slots.stream().mapToInt(Integer::intValue).toArray();
    }

    private static void renderFrame(Inventory inv) {
        // Alternating tones make border elements read like intentional chrome.
        ItemStack purple = WizardGui.item(Material.PURPLE_STAINED_GLASS_PANE, " ", List.of());
        ItemStack lightBlue = WizardGui.item(Material.LIGHT_BLUE_STAINED_GLASS_PANE, " ", List.of());

        // Passive top border (row 0)
        for (int i = 0; i <= 8; i++) {
            // Even columns are purple and odd columns light blue, so both the top and bottom rows
            // start and end with purple.
            inv.setItem(i, (i % 2 == 0) ? purple : lightBlue);
        }
        // Bottom border (row 5)
        for (int i = 45; i <= 53; i++) {
            int idx = i - 45;
            inv.setItem(i, (idx % 2 == 0) ? purple : lightBlue);
        }

        // Lightweight content frame accents to make the content area feel intentional.
        inv.setItem(9, purple);
        inv.setItem(18, purple);
        inv.setItem(27, purple);
        inv.setItem(36, purple);
        inv.setItem(17, lightBlue);
        inv.setItem(26, lightBlue);
        inv.setItem(35, lightBlue);
        inv.setItem(44, lightBlue);
    }
}
