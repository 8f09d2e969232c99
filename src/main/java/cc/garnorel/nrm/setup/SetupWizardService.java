/*
 * Receives Bukkit events and zMenu inventory callbacks for the setup wizard and passes most of
 * them on to a SetupWizardCoordinator, which holds the wizard logic. A ZMenuSetupBridge handles
 * the zMenu-based menus. Opening menus and routing actions try the zMenu bridge first and fall
 * back to the coordinator's legacy hub. zMenu's InventoryManager is looked up once in the
 * constructor; when none is registered, this object is never added as a zMenu listener and
 * shutdown does nothing. setConfig replaces the config and the bridge, but the coordinator keeps
 * the config it was built with.
 */
package cc.garnorel.nrm.setup;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.setup.zmenu.ZMenuSetupBridge;
import cc.garnorel.nrm.store.repo.AuctionRepository;
import cc.garnorel.nrm.store.repo.BranchRepository;
import cc.garnorel.nrm.store.repo.HighwayRepository;
import cc.garnorel.nrm.store.repo.PricePlanRepository;
import cc.garnorel.nrm.store.repo.TemplateRepository;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import fr.maxlego08.menu.api.InventoryListener;
import fr.maxlego08.menu.api.InventoryManager;
import fr.maxlego08.menu.api.engine.BaseInventory;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class SetupWizardService implements Listener, InventoryListener {
    private final Plugin plugin;
    /**
     * Not final, because setConfig replaces both the config and the bridge together.
     */
    private NRMConfig config;
    private final SetupWizardCoordinator core;
    private ZMenuSetupBridge zMenu;
    private final InventoryManager inventoryManager;

    public SetupWizardService(Plugin plugin, NRMConfig config, WorldGuardFacade wg,
                              RegionSubTemplateStore regionTemplates, TemplateRepository templates,
                              PricePlanRepository pricePlans, PublishTemplateStore publishTemplates,
                              ListingService listings,
                              AuctionRepository auctions,
                              HighwayRepository highwayRepo, BranchRepository branchRepo) {
        this.plugin = plugin;
        this.config = config;
        WizardInputService input = new WizardInputService(plugin);
        this.zMenu = new ZMenuSetupBridge(plugin, config.guiMenus());
        this.core = new SetupWizardCoordinator(plugin, config, wg, regionTemplates,
                templates, pricePlans, input, publishTemplates, listings, auctions, highwayRepo, branchRepo);

        // The registration is null when no InventoryManager service is registered, and every later
        // use checks inventoryManager for null.
        RegisteredServiceProvider<InventoryManager> registration =
                plugin.getServer().getServicesManager().getRegistration(InventoryManager.class);
        this.inventoryManager = registration == null ? null : registration.getProvider();
        if (inventoryManager != null) {
            inventoryManager.registerInventoryListener(this);
        }
    }

    /**
     * Runs after any zMenu inventory opens, but acts only on the setup hub. It fills slots 10, 25
     * and 38 with items built from the coordinator for this player. Clicking the draft summary
     * does nothing. Publish routes to the "publish_templates" action. Reset checks canResetSetup
     * again at click time before acting.
     */
    @Override
    public void onInventoryPostOpen(Player player, BaseInventory inventory) {
        if (zMenu.isMenu(inventory, ZMenuSetupBridge.MenuKey.SETUP_HUB)) {
            inventory.addItem(10, core.draftSummary(player), true).setClick(event -> {
            });
            inventory.addItem(25, core.publishOverviewButton(), true)
                    .setClick(event -> core.handleZMenuAction(player, "publish_templates"));
            inventory.addItem(38, core.resetSetupButton(player), true).setClick(event -> {
                if (core.canResetSetup(player)) {
                    core.handleZMenuAction(player, "reset");
                }
            });
        }
    }

    /**
     * Pairs with the listener registration in the constructor; if no manager was found, there is
     * nothing to undo.
     */
    public void shutdown() {
        if (inventoryManager != null) {
            inventoryManager.unregisterInventoryListener(this);
        }
    }

    /**
     * Tries the zMenu hub first. If that fails, the legacy hub opens when zMenu is not meant to be
     * tried or fallback to legacy is enabled. Otherwise the player only receives an error message.
     */
    public void openHub(Player p) {
        if (zMenu.openSetupHub(p)) return;
        if (!zMenu.shouldTryZMenu() || config.guiMenus().fallbackToLegacy()) {
            core.openHub(p);
            return;
        }
        p.sendMessage(I18n.t("§cThe zMenu setup menu is not available."));
    }

    public void openLegacyHub(Player p) {
        core.openHub(p);
    }

    /**
     * Hub, admin and path aliases are matched after trimming and lowercasing, so " Setup-Hub "
     * opens the zMenu hub. When an alias matches but its zMenu menu fails to open, or nothing
     * matches, the coordinator receives the original, unnormalized string. A null action returns
     * false without reaching the coordinator.
     */
    public boolean handleZMenuAction(Player p, String action) {
        if (action == null) {
            return false;
        }
        String normalized = action.trim().toLowerCase(Locale.ROOT);
        if ((normalized.equals("hub") || normalized.equals("home") || normalized.equals("setup") || normalized.equals("setup_hub") || normalized.equals("setup-hub"))
                && zMenu.openSetupHub(p)) {
            return true;
        }
        if ((normalized.equals("admin") || normalized.equals("admin_management") || normalized.equals("admin-management"))
                && zMenu.openAdminManagement(p)) {
            return true;
        }
        if ((normalized.equals("path") || normalized.equals("path_tracing") || normalized.equals("path-tracing"))
                && zMenu.openPathTracing(p)) {
            return true;
        }
        return core.handleZMenuAction(p, action);
    }

    public ZMenuSetupBridge.ValidationReport validateZMenuMenus() {
        return zMenu.validateAll();
    }

    public ZMenuSetupBridge.ValidationReport prepareZMenuMenus() {
        return zMenu.prepareAll();
    }

    public boolean reloadZMenuMenus() {
        return zMenu.reloadAll();
    }

    /**
     * The coordinator is not rebuilt here, so it still holds the config passed to the constructor.
     */
    public void setConfig(NRMConfig config) {
        this.config = config;
        this.zMenu = new ZMenuSetupBridge(plugin, config.guiMenus());
    }

    /**
     * Both anvil handlers run at HIGHEST priority and also receive events that are already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPrepareAnvil(PrepareAnvilEvent e) { core.onPrepareAnvil(e); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onAnvilClick(InventoryClickEvent e) { core.onAnvilClick(e); }
    @EventHandler public void onClick(InventoryClickEvent e) { core.onClick(e); }
    @EventHandler public void onDrag(InventoryDragEvent e) { core.onDrag(e); }
    @EventHandler public void onClose(InventoryCloseEvent e) { core.onClose(e); }
    @EventHandler public void onQuit(PlayerQuitEvent e) { core.onQuit(e); }
    /**
     * This chat event can fire off the main server thread, and the coordinator receives it on
     * whichever thread fired it.
     */
    @EventHandler public void onChat(AsyncPlayerChatEvent e) { core.onChat(e); }
}
