/*
 * Builds the last review screen of the setup wizard and carries out its buttons. `open` reads the
 * session's selected region, settings, price-plan and publish-template ids and checks each one
 * against its store or repository. It then shows summary cards and action buttons in a 54-slot
 * inventory tagged with a `ReviewHolder`. `handleClick` acts only on clicks in that holder and
 * dispatches on the clicked item's material: hub navigation, the template browser, a name prompt
 * saved in session scratch under "publish_name", or applying a listing. Applying uses the selected
 * publish template if it resolves; otherwise it builds and upserts one from the separate
 * selections, and only after a successful apply does it clear and end the session.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.PublishTemplate;
import cc.garnorel.nrm.model.RegionSelectionTemplate;
import cc.garnorel.nrm.setup.gui.ReviewHolder;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.draft.PublishDraft;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.setup.wizard.publish.PublishTemplateApplier;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;
import cc.garnorel.nrm.store.repo.PricePlanRepository;
import cc.garnorel.nrm.store.repo.TemplateRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ReviewFinishModule implements WizardModule {
    public static final String ID = "review_finish";

    private final WizardRouter router;
    private final RegionSubTemplateStore regionTemplates;
    private final TemplateRepository templates;
    private final PricePlanRepository pricePlans;
    private final PublishTemplateStore publishTemplates;
    private final PublishTemplateApplier applier;
    /**
     * Callback that shows the setup hub; both Back and Setup Home call it after clearing the
     * active module id.
     */
    private final Consumer<Player> openHub;
    private final WizardInputService input;

    public ReviewFinishModule(WizardRouter router,
                              RegionSubTemplateStore regionTemplates,
                              TemplateRepository templates,
                              PricePlanRepository pricePlans,
                              PublishTemplateStore publishTemplates,
                              PublishTemplateApplier applier,
                              WizardInputService input,
                              Consumer<Player> openHub) {
        this.router = router;
        this.regionTemplates = regionTemplates;
        this.templates = templates;
        this.pricePlans = pricePlans;
        this.publishTemplates = publishTemplates;
        this.applier = applier;
        this.input = input;
        this.openHub = openHub;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void open(Player player, WizardSession session) {
        // Runs before the session's default-plan selection so that the price-plan repository has a
        // default to fall back to.
        pricePlans.ensureDefault();
        session.selectDefaultPricePlanIfMissing();

        Inventory inv = I18n.createInventory(new ReviewHolder(), 54, "Review & Generate");
        WizardGui.fill(inv);

        String regionId = session.selectedRegionTemplateId();
        String flagId = session.selectedFlagTemplateId();
        String priceId = session.selectedPricePlanId();
        String publishId = session.selectedPublishTemplateId();

        int regionCount = 0;
        if (regionId != null) {
            RegionSelectionTemplate rt = regionTemplates.get(regionId);
            // A region id that no longer resolves, or a template with a null id list, shows a
            // count of 0 instead of failing.
            regionCount = rt == null || rt.regionIds() == null ? 0 : rt.regionIds().size();
        }
        // The settings and price cards show OK only when the stored id still resolves in its
        // repository, so a stale id reads as Missing.
        boolean flagOk = flagId != null && templates.get(flagId).isPresent();
        boolean priceOk = priceId != null && pricePlans.get(priceId).isPresent();

        PublishTemplate pt = publishId == null ? null : publishTemplates.get(publishId);
        boolean publishOk = pt != null
                && pt.worldName() != null && !pt.worldName().isBlank()
                && pt.regionTemplateId() != null && !pt.regionTemplateId().isBlank()
                && pt.flagTemplateId() != null && !pt.flagTemplateId().isBlank()
                && pt.pricePlanId() != null && !pt.pricePlanId().isBlank();

        // Cards
        inv.setItem(10, WizardGui.item(Material.PAPER, "§eRegion Sub-Template", List.of(
                "§7Selected: §f" + safe(regionId),
                "§7Regions: §f" + regionCount
        )));

        inv.setItem(12, WizardGui.item(Material.BOOK, "§dSettings Sub-Templates", List.of(
                "§7Selected: §f" + safe(flagId),
                "§7Status: " + (flagOk ? "§aOK" : "§cMissing")
        )));

        inv.setItem(14, WizardGui.item(Material.GOLD_INGOT, "§6Price Plan", List.of(
                "§7Selected: §f" + safe(priceId),
                "§7Status: " + (priceOk ? "§aOK" : "§cMissing")
        )));

        List<String> publishLore = new ArrayList<>();
        publishLore.add("§7Selected: §f" + safe(publishId));
        if (pt != null) {
            publishLore.add("§7World: §f" + safe(pt.worldName()));
            publishLore.add("§7Bundle: §f" + safe(pt.regionTemplateId()) + " | " + safe(pt.flagTemplateId()) + " | " + safe(priceId));
        }
        // Suggested publish template name
        String desiredName = session.scratchGet("publish_name", String.class);
        // With no entered name, the suggestion is the sanitized region id: "My Plots!" shows as
        // "my-plots", and a null region id gives "plots".
        if (desiredName == null || desiredName.isBlank()) desiredName = defaultPublishName(session, regionId);
        publishLore.add("§7Name: §f" + safe(desiredName));
        publishLore.add("§8(Used only when auto-generating)");
        inv.setItem(16, WizardGui.item(Material.ANVIL, "§aCreate Publish Listing Template Name", publishLore));

        // Main actions
        inv.setItem(22, WizardGui.item(Material.LIME_CONCRETE, "§aApply & Exit", List.of(
                "§7Applies the selected publish listing template",
                "§7then exits the wizard.",
                "§8(If no publish is ready, this only exits)"
        )));

        // `handleClick` matches the footer's Back and Setup Home items by material (`BARRIER`,
        // `NETHER_STAR`), so any other item on this screen using those materials would also jump
        // to the hub.
        WizardLayout.apply(inv, session, router, WizardProgress.Step.REVIEW,
                new WizardLayout.Footer(
                        WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Return to setup hub")),
                        WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                        null
                ));

        // Browser for saved publish listing templates
        inv.setItem(25, WizardGui.item(Material.CHEST, "§bPublish Listing Templates", List.of(
                "§7Browse all saved publishing templates",
                "§7View ready templates and those needing setup"
        )));
        inv.setItem(26, WizardGui.item(Material.RED_CONCRETE, "§cExit", List.of("§7Exit without applying publish")));

        player.openInventory(inv);
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        // Clicks from any inventory not tagged with `ReviewHolder` are ignored, and the event is
        // cancelled only after that check, so the display items cannot be taken.
        if (!(e.getInventory().getHolder() instanceof ReviewHolder)) return;
        e.setCancelled(true);

        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        // Dispatch uses the material alone, so every button needs its own material; unmatched
        // materials fall through to the empty default.
        switch (it.getType()) {
            case BARRIER -> {
                session.setActiveModuleId(null);
                openHub.accept(player);
            }
            case NETHER_STAR -> {
                session.setActiveModuleId(null);
                openHub.accept(player);
            }
            case CHEST -> router.goTo(player, "publish_templates");
            case RED_CONCRETE -> {
                // Ends the wizard without applying; unlike the apply path it does not call
                // `session.clear()`.
                router.end(player.getUniqueId());
                player.closeInventory();
                player.sendMessage(I18n.t("§aSetup wizard closed."));
            }
            case ANVIL -> {
                // `isValidId` only checks a trimmed length of 1 to 64. The raw name is stored and
                // sanitized only when generating, so the final id can differ from what was typed.
                // Both accept and cancel reopen this screen so the name card shows the current
                // value.
                input.promptName(player, "Create Publish Listing Template Name", "",
                        this::isValidId,
                        name -> {
                            session.scratchPut("publish_name", name.trim());
                            open(player, session);
                        },
                        () -> open(player, session)
                );
            }
            case LIME_CONCRETE -> {
                // Apply selected publish listing template OR generate from selection
                String publishId = session.selectedPublishTemplateId();
                PublishTemplate pt = publishId == null ? null : publishTemplates.get(publishId);
                // A resolvable selected publish template takes priority over the separate
                // selections; its draft goes through `session.withSelectedPricePlan` before
                // applying.
                if (pt != null) {
                    PublishDraft d = session.withSelectedPricePlan(new PublishDraft(
                            pt.id(), pt.worldName(), pt.regionTemplateId(), pt.flagTemplateId(), pt.pricePlanId()
                    ));
                    // On a failed apply the method returns before clearing or ending the session,
                    // so the player stays in the wizard and can retry.
                    if (!applier.apply(player, d)) return;
                } else {
                    // Generate from selection
                    String regionId = session.selectedRegionTemplateId();
                    String flagId = session.selectedFlagTemplateId();
                    String priceId = session.selectedPricePlanId();
                    if (regionId == null || flagId == null || priceId == null) {
                        player.sendMessage(I18n.t("§eNo publish listing template selected, and selections are incomplete."));
                        return;
                    }
                    // Uses the player's current world name for the generated template, with
                    // "world" when the player has no world.
                    String world = player.getWorld() == null ? "world" : player.getWorld().getName();
                    String desired = session.scratchGet("publish_name", String.class);
                    if (desired == null || desired.isBlank()) desired = defaultPublishName(session, regionId);
                    // Sanitizing then truncating to 64 characters: "North Market #2" becomes
                    // "north-market-2".
                    String genId = sanitizeId(desired);
                    if (genId.length() > 64) genId = genId.substring(0, 64);
                    PublishTemplate created = new PublishTemplate(genId, world, regionId, flagId, priceId, Instant.now());
                    // The existence check runs before the upsert. A generated id that matches an
                    // existing template overwrites it and is not tracked as created by this
                    // session.
                    boolean newTemplate = publishTemplates.get(genId) == null;
                    publishTemplates.upsert(created);
                    if (newTemplate) session.trackCreated("publish", genId);
                    // Selecting the generated id means a retry after a failed apply goes through
                    // the existing-template branch above.
                    session.setSelectedPublishTemplateId(genId);

                    PublishDraft d = new PublishDraft(
                            created.id(), created.worldName(), created.regionTemplateId(), created.flagTemplateId(), created.pricePlanId()
                    );
                    if (!applier.apply(player, d)) return;
                    player.sendMessage(I18n.t("§aGenerated publish listing template: §f" + genId));
                }

                // Reached only after a successful apply in either branch.
                session.clear();
                router.end(player.getUniqueId());
                player.closeInventory();
            }
            default -> {
            }
        }
    }

    private String safe(String s) {
        // Null or blank values display as "-".
        return (s == null || s.isBlank()) ? "-" : s;
    }

    private String defaultPublishName(WizardSession session, String regionId) {
        return sanitizeId(regionId);
    }

    /**
     * Accepts any non-blank text up to 64 characters after trimming; character rules are enforced
     * only later by `sanitizeId`.
     */
    private boolean isValidId(String id) {
        if (id == null) return false;
        String s = id.trim();
        if (s.isBlank() || s.length() > 64) return false;
        return true;
    }

    /**
     * Lowercases the text, turns each run of characters outside a-z, 0-9, _ and - into one hyphen,
     * collapses repeated hyphens and strips an edge hyphen. For example, "  _Shop--A!  " becomes
     * "_shop-a". Null, empty or all-symbol input yields "plots".
     */
    private String sanitizeId(String id) {
        if (id == null) return "plots";
        String s = id.trim().toLowerCase(Locale.ROOT);
        s = s.replaceAll("[^a-z0-9_-]+", "-").replaceAll("-{2,}", "-").replaceAll("^-|-$", "");
        if (s.isBlank()) s = "plots";
        return s;
    }
}
