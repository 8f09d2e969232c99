/*
 * A wizard screen for editing one publish listing template. open() looks up which template id is
 * being edited in the session's scratch data, builds or reuses a PublishDraft kept in the session,
 * and shows a 54-slot GUI with the draft's world, region sub-template, settings sub-template and
 * price plan. handleClick() chooses an action by the clicked item's material. The four field items
 * prompt for a value, replace the session draft and refresh the screen; Save upserts a
 * PublishTemplate; Apply Now passes the draft to a PublishTemplateApplier. The session draft is
 * the state shared by both methods, and handleClick falls back to the template list when no draft
 * is stored.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.model.PricePlan;
import cc.garnorel.nrm.model.PublishTemplate;
import cc.garnorel.nrm.setup.gui.PublishTemplateEditHolder;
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
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class PublishTemplateEditModule implements WizardModule {
    /**
     * Module identifier returned by id().
     */
    public static final String ID = "publish_template_edit";

    private final Plugin plugin;
    private final PublishTemplateStore publishTemplates;
    private final ListingService listings;
    private final RegionSubTemplateStore regionTemplates;
    private final TemplateRepository templates;
    private final PricePlanRepository pricePlans;
    private final WizardInputService input;
    private final WizardRouter router;
    /**
     * Built in the constructor from the same stores and repositories this module uses, so it reads
     * and writes the same templates.
     */
    private final PublishTemplateApplier applier;
    /**
     * Invoked by the Setup Home footer button.
     */
    private final Consumer<Player> openHub;

    public PublishTemplateEditModule(Plugin plugin,
                                     PublishTemplateStore publishTemplates,
                                     ListingService listings,
                                     RegionSubTemplateStore regionTemplates,
                                     TemplateRepository templates,
                                     PricePlanRepository pricePlans,
                                     WizardInputService input,
                                     WizardRouter router,
                                     Consumer<Player> openHub) {
        this.plugin = plugin;
        this.publishTemplates = publishTemplates;
        this.listings = listings;
        this.regionTemplates = regionTemplates;
        this.templates = templates;
        this.pricePlans = pricePlans;
        this.input = input;
        this.router = router;
        this.applier = new PublishTemplateApplier(publishTemplates, listings, regionTemplates, templates, pricePlans);
        this.openHub = openHub;
    }

    @Override
    public String id() { return ID; }

    @Override
    public void open(Player player, WizardSession session) {
        // The repository default is ensured before the session is asked to select a plan if it has
        // none.
        pricePlans.ensureDefault();
        session.selectDefaultPricePlanIfMissing();

        // The id being edited comes from session scratch data; if it is missing or blank, the
        // player is sent back to the template list.
        String id = session.scratchGet("editingPublishTemplate", String.class);
        if (id == null || id.isBlank()) {
            router.goTo(player, "publish_templates");
            return;
        }

        PublishTemplate existing = publishTemplates.get(id);
        PublishDraft d = session.publishDraft();
        // The draft is reused only when it belongs to the same id, ignoring case, so draft "Shop"
        // opened as "shop" keeps its unsaved edits. Otherwise it is rebuilt from the stored
        // template or, for an unsaved id, seeded from the session's selections and the player's
        // current world.
        if (d == null || !d.id().equalsIgnoreCase(id)) {
            if (existing != null) {
                d = new PublishDraft(existing.id(), existing.worldName(), existing.regionTemplateId(), existing.flagTemplateId(), existing.pricePlanId());
            } else {
                d = new PublishDraft(id, defaultWorldName(player), session.selectedRegionTemplateId(), session.selectedFlagTemplateId(), session.selectedPricePlanId());
            }
            session.setPublishDraft(d);
        }
        // This applies only to templates not yet stored: a blank price plan is filled from the
        // session's selected plan, while a stored template's blank plan is left as it is here.
        if (existing == null && (d.pricePlanId() == null || d.pricePlanId().isBlank())) {
            d = new PublishDraft(d.id(), d.worldName(), d.regionTemplateId(), d.flagTemplateId(), session.selectedPricePlanId());
            session.setPublishDraft(d);
        }
        // The session may return an adjusted draft, which is stored only when equals shows it
        // differs.
        PublishDraft selectedPricing = session.withSelectedPricePlan(d);
        if (!selectedPricing.equals(d)) {
            d = selectedPricing;
            session.setPublishDraft(d);
        }

        // handleClick checks for this holder type to recognise clicks in this inventory.
        Inventory inv = I18n.createInventory(new PublishTemplateEditHolder(), 54, "Edit Publish Listing Template");
        WizardGui.fill(inv);

        inv.setItem(10, WizardGui.item(Material.NAME_TAG, "§aPublish Listing Template: §f" + d.id(), List.of(
                "§7Status: " + (isPublishReady(d) ? "§aREADY" : "§eNeeds setup")
        )));

        // The materials of these field items are what handleClick switches on, so changing one
        // here requires changing the matching case there.
        inv.setItem(12, WizardGui.item(Material.COMPASS, "§eWorld: §f" + safe(d.worldName()), List.of(
                "§7Click to set (anvil)",
                "§8Type 'here' to use current world"
        )));
        inv.setItem(14, WizardGui.item(Material.PAPER, "§eRegion Sub-Template: §f" + safe(d.regionTemplateId()), List.of(
                "§7Click to set (anvil)",
                "§8From step 2"
        )));
        inv.setItem(16, WizardGui.item(Material.BOOK, "§eSettings Sub-Templates: §f" + safe(d.flagTemplateId()), List.of(
                "§7Click to set (anvil)",
                "§8From step 3"
        )));
        inv.setItem(28, WizardGui.item(Material.GOLD_INGOT, "§ePrice Plan: §f" + safe(d.pricePlanId()), List.of(
                "§7Click to set (anvil)",
                "§8From step 4"
        )));

        inv.setItem(20, WizardGui.item(Material.LIME_CONCRETE, "§aSave", List.of("§7Save this publish listing template")));
        inv.setItem(24, WizardGui.item(Material.ANVIL, "§aApply Now", List.of("§7Publishes listings using this publish listing template")));

        // handleClick matches the footer's barrier and nether star before it looks at the draft.
        WizardLayout.apply(inv, session, router, WizardProgress.Step.PUBLISH, new WizardLayout.Footer(
                WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Back to publish listing templates")),
                WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                null
        ));

        player.openInventory(inv);
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        if (!(e.getInventory().getHolder() instanceof PublishTemplateEditHolder)) return;
        // Clicks in this inventory are cancelled so items cannot be taken out of the GUI.
        e.setCancelled(true);

        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;
        // Navigation is handled before the draft lookup so it still works when the session holds
        // no draft.
        if (it.getType() == Material.BARRIER) {
            router.goTo(player, "publish_templates");
            return;
        }
        if (it.getType() == Material.NETHER_STAR) {
            openHub.accept(player);
            return;
        }

        // The callbacks below build their new drafts from this draft as it was at click time, not
        // from the session when the answer arrives.
        PublishDraft d = session.publishDraft();
        if (d == null) {
            router.goTo(player, "publish_templates");
            return;
        }

        switch (it.getType()) {
            // Blank input is rejected, and "here" in any case is replaced by the player's current
            // world name. The cancel callback only refreshes the screen.
            case COMPASS -> input.promptName(player, "World", "", s -> !s.isBlank(), typed -> {
                String v = typed.trim();
                if (v.equalsIgnoreCase("here")) v = player.getWorld().getName();
                PublishDraft nd = new PublishDraft(d.id(), v, d.regionTemplateId(), d.flagTemplateId(), d.pricePlanId());
                session.setPublishDraft(nd);
                router.refresh(player);
            }, () -> router.refresh(player));

            // isValidId only checks that the id is non-blank and at most 64 characters after
            // trimming; the id is not looked up in any store.
            case PAPER -> input.promptName(player, "Region Sub-Template ID", "", this::isValidId, typed -> {
                PublishDraft nd = new PublishDraft(d.id(), d.worldName(), typed.trim(), d.flagTemplateId(), d.pricePlanId());
                session.setPublishDraft(nd);
                router.refresh(player);
            }, () -> router.refresh(player));

            case BOOK -> input.promptName(player, "Settings Sub-Template ID", "", this::isValidId, typed -> {
                PublishDraft nd = new PublishDraft(d.id(), d.worldName(), d.regionTemplateId(), typed.trim(), d.pricePlanId());
                session.setPublishDraft(nd);
                router.refresh(player);
            }, () -> router.refresh(player));

            // Unlike the other fields, the plan must exist in the repository. An accepted plan
            // also becomes the session's selected plan.
            case GOLD_INGOT -> input.promptName(player, "Price Plan ID", "", this::isValidId, typed -> {
                PricePlan plan = pricePlans.get(typed.trim()).orElse(null);
                if (plan == null) {
                    player.sendMessage(I18n.t("§cPrice plan not found: §f" + typed.trim()));
                    router.refresh(player);
                    return;
                }
                PublishDraft nd = d.withPricePlan(plan.id());
                session.setPublishDraft(nd);
                session.setSelectedPricePlanId(plan.id());
                router.refresh(player);
            }, () -> router.refresh(player));

            case LIME_CONCRETE -> {
                // Save refuses incomplete drafts and redisplays the screen instead of leaving it.
                if (!isPublishReady(d)) {
                    player.sendMessage(I18n.t("§cPublish template is incomplete."));
                    router.refresh(player);
                    return;
                }
                PublishTemplate existing = publishTemplates.get(d.id());
                // A stored template keeps its original creation time; a new one is stamped now.
                // Only new templates are recorded with trackCreated.
                Instant createdAt = existing != null && existing.createdAt() != null ? existing.createdAt() : Instant.now();
                PublishTemplate t = new PublishTemplate(d.id(), d.worldName(), d.regionTemplateId(), d.flagTemplateId(), d.pricePlanId(), createdAt);
                publishTemplates.upsert(t);
                if (existing == null) session.trackCreated("publish", t.id());
                session.setSelectedPublishTemplateId(d.id());
                player.sendMessage(I18n.t("§aSaved publish listing template: §f" + d.id()));
                router.goTo(player, "publish_templates");
            }
            case ANVIL -> {
                // This is checked before apply, so a template that the applier itself stored is
                // still recorded as created, even when apply returns false.
                boolean newTemplate = publishTemplates.get(d.id()) == null;
                boolean applied = applier.apply(player, d);
                if (newTemplate && publishTemplates.get(d.id()) != null) session.trackCreated("publish", d.id());
                if (applied) {
                    // A successful apply clears the whole session, not just this draft.
                    session.clear();
                    router.goTo(player, "publish_templates");
                } else {
                    router.refresh(player);
                }
            }
            // Any other material, such as the name tag item, does nothing.
            default -> {
            }
        }
    }

    /**
     * Closing does nothing, so the draft stays in the session and reopening the screen resumes the
     * edits.
     */
    @Override
    public void handleClose(InventoryCloseEvent e, WizardSession session) {
    }

    /**
     * All four fields must be non-null and non-blank; a world name of "  " counts as missing.
     */
    private boolean isPublishReady(PublishDraft d) {
        return d != null
                && d.worldName() != null && !d.worldName().isBlank()
                && d.regionTemplateId() != null && !d.regionTemplateId().isBlank()
                && d.flagTemplateId() != null && !d.flagTemplateId().isBlank()
                && d.pricePlanId() != null && !d.pricePlanId().isBlank();
    }

    /**
     * Falls back to "world" when the player has no world.
     */
    private String defaultWorldName(Player player) {
        return player.getWorld() == null ? "world" : player.getWorld().getName();
    }

    /**
     * Null or blank values are shown as "-".
     */
    private String safe(String s) {
        return s == null || s.isBlank() ? "-" : s;
    }

    /**
     * Trimming happens before both checks, so "  abc  " passes and a 65-character id fails; the
     * callers trim the value again when they store it.
     */
    private boolean isValidId(String id) {
        if (id == null) return false;
        String s = id.trim();
        if (s.isBlank()) return false;
        return s.length() <= 64;
    }
}
