/*
 * Keeps one WizardSession per player and sends wizard inventory events to the module registered
 * under the session's active module id. Sessions are loaded lazily from the draft store the first
 * time a player's session is requested and stay cached until release. goTo records the open time,
 * marks the module active, opens it and then checkpoints. Click and close events reach only the
 * active module of a session that already exists. blockPublishedTemplateDeletion decides, from
 * publish templates, region templates and listings, whether a template may be deleted.
 */
package cc.garnorel.nrm.setup.wizard;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.ListingState;
import cc.garnorel.nrm.model.PublishTemplate;
import cc.garnorel.nrm.model.RegionSelectionTemplate;
import cc.garnorel.nrm.setup.store.WizardDraftStore;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

public final class WizardRouter {
    private final WizardProgress.Provider progressProvider;
    private final WizardDraftStore drafts;
    /**
     * Keyed by module id(); registering a second module with the same id replaces the first.
     */
    private final Map<String, WizardModule> modules = new ConcurrentHashMap<>();
    private final Map<UUID, WizardSession> sessions = new ConcurrentHashMap<>();

    public WizardRouter(WizardProgress.Provider progressProvider, WizardDraftStore drafts) {
        this.progressProvider = progressProvider;
        this.drafts = drafts;
    }

    public WizardProgress.Provider progress() {
        return progressProvider;
    }

    public void register(WizardModule module) {
        modules.put(module.id(), module);
    }

    public WizardSession session(Player player) {
        return session(player.getUniqueId());
    }

    public WizardSession session(UUID playerId) {
        // computeIfAbsent calls drafts.load only when no session is cached, so later calls for the
        // same player return the same instance; a null result from load is not cached.
        return sessions.computeIfAbsent(playerId, drafts::load);
    }

    /**
     * For each publish template whose field for the given kind matches id (ignoring case), the
     * template's region set is checked against listings in its world. For example, kind "price"
     * with id "prices_default" blocks deletion when a publish template has plan "PRICES_DEFAULT"
     * and a listing in its world has a region in that template's region ids.
     */
    public boolean blockPublishedTemplateDeletion(Player player, String kind, String id) {
        for (String publishId : progressProvider.publishTemplates().listIds()) {
            PublishTemplate template = progressProvider.publishTemplates().get(publishId);
            if (template == null) {
                continue;
            }
            String reference = switch (kind) {
                case "publish" -> template.id();
                case "region" -> template.regionTemplateId();
                case "settings" -> template.flagTemplateId();
                case "price" -> template.pricePlanId();
                // An unrecognized kind yields null here, so no publish template matches, and the
                // settings check below is skipped, giving false.
                default -> null;
            };
            if (reference == null || !reference.equalsIgnoreCase(id)) {
                continue;
            }
            RegionSelectionTemplate regions = template.regionTemplateId() == null
                    ? null : progressProvider.regionTemplates().get(template.regionTemplateId());
            // Templates without a region template, region ids or world name cannot be tied to
            // listings, so they never block deletion.
            if (regions == null || regions.regionIds() == null || template.worldName() == null) {
                continue;
            }
            boolean published = progressProvider.listings().listByWorld(template.worldName()).stream()
                    .anyMatch(listing -> regions.regionIds().contains(listing.regionId()));
            if (published) {
                player.sendMessage(I18n.t("§cThis template is used by published listings. Unpublish them before deleting it."));
                return true;
            }
        }

        // Settings templates are also matched directly against each listing's templateId across
        // every state. A matching listing blocks deletion even when no publish template refers to
        // it.
        if ("settings".equals(kind)) {
            for (ListingState state : ListingState.values()) {
                if (progressProvider.listings().listByState(state).stream()
                        .anyMatch(listing -> id.equalsIgnoreCase(listing.templateId()))) {
                    player.sendMessage(I18n.t("§cThis template is used by published listings. Unpublish them before deleting it."));
                    return true;
                }
            }
        }
        return false;
    }

    public WizardSession sessionIfPresent(UUID playerId) {
        return sessions.get(playerId);
    }

    public void end(UUID playerId) {
        // Uses get rather than session(), so ending an unknown player neither loads nor creates a
        // session.
        WizardSession s = sessions.get(playerId);
        if (s != null) {
            // The checkpoint runs while the module is still active; clearing it afterwards
            // triggers no further checkpoint.
            s.checkpoint();
            s.setActiveModuleId(null);
        }
    }

    public void release(UUID playerId) {
        end(playerId);
        // After removal, the next session() call reloads the player's state from the draft store.
        sessions.remove(playerId);
    }

    public void goTo(Player player, String moduleId) {
        WizardModule m = modules.get(moduleId);
        if (m == null) {
            // Thrown before any session is created or loaded.
            throw new IllegalStateException("Unknown wizard module: " + moduleId);
        }
        WizardSession s = session(player);
        // The open time is kept under "wizardLastOpenMs", a key that startRegionSetup preserves;
        // scratchPut does not checkpoint for it.
        s.scratchPut("wizardLastOpenMs", System.currentTimeMillis());
        s.setActiveModuleId(moduleId);
        m.open(player, s);
        // Checkpointing after open also saves any session changes the module made while opening.
        s.checkpoint();
    }

    public void refresh(Player player) {
        WizardSession s = session(player);
        if (s.activeModuleId() == null) {
            return;
        }
        // Re-opening goes through goTo, so the open timestamp is refreshed too.
        goTo(player, s.activeModuleId());
    }

    public void handleClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) {
            return;
        }
        // get instead of session() means clicks from players without a cached session are ignored
        // and never load one.
        WizardSession s = sessions.get(p.getUniqueId());
        if (s == null || s.activeModuleId() == null) {
            return;
        }
        WizardModule m = modules.get(s.activeModuleId());
        if (m == null) {
            return;
        }

        // Only clicks in the wizard's own top inventory reach the module.
        if (e.getClickedInventory() == null || e.getClickedInventory() != e.getView().getTopInventory()) {
            // Clicks in the player's own inventory, or outside any inventory, are cancelled
            // without reaching the module.
            e.setCancelled(true);
            return;
        }

        // The module receives an already-cancelled event, and its changes are checkpointed after
        // it returns.
        e.setCancelled(true);
        m.handleClick(e, s);
        s.checkpoint();
    }

    public void handleClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player p)) {
            return;
        }
        WizardSession s = sessions.get(p.getUniqueId());
        if (s == null || s.activeModuleId() == null) {
            return;
        }
        WizardModule m = modules.get(s.activeModuleId());
        if (m == null) {
            return;
        }
        // Closing neither clears the active module nor checkpoints; that is left to the module or
        // to end/release.
        m.handleClose(e, s);
    }
}
