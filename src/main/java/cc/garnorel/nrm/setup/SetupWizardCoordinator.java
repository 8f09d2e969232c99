/*
 * Builds and drives a player's region-setup wizard: the constructor wires the storage repositories
 * into a WizardRouter and registers one module per wizard screen, each given openHub as its way
 * back to the hub. The hub itself is drawn here, and hub clicks and menu actions are mapped to
 * router.goTo with a module id string. Inventory click, drag, close and quit events come in
 * through the on* methods, which give the input prompt service first claim and otherwise pass
 * events to the router when the top inventory belongs to a wizard screen. The reset path reads the
 * per-session record of created templates and deletes only the created templates that nothing
 * still refers to.
 */
package cc.garnorel.nrm.setup;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;
import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.model.PublishTemplate;
import cc.garnorel.nrm.model.RegionSelectionTemplate;
import cc.garnorel.nrm.setup.gui.AdminManagementHolder;
import cc.garnorel.nrm.setup.gui.ConfirmRegionSubTemplateHolder;
import cc.garnorel.nrm.setup.gui.DetectHolder;
import cc.garnorel.nrm.setup.gui.PathTracingHolder;
import cc.garnorel.nrm.setup.gui.PriceEntryListHolder;
import cc.garnorel.nrm.setup.gui.PriceSubTemplateEditHolder;
import cc.garnorel.nrm.setup.gui.PriceSubTemplatesHolder;
import cc.garnorel.nrm.setup.gui.PublishTemplateEditHolder;
import cc.garnorel.nrm.setup.gui.PublishTemplatesHolder;
import cc.garnorel.nrm.setup.gui.RegionPriceEditHolder;
import cc.garnorel.nrm.setup.gui.RegionSubTemplateEditRegionsHolder;
import cc.garnorel.nrm.setup.gui.RegionSubTemplatesHolder;
import cc.garnorel.nrm.setup.gui.ReviewHolder;
import cc.garnorel.nrm.setup.gui.SelectRegionsHolder;
import cc.garnorel.nrm.setup.gui.SettingsGroupBaselineHolder;
import cc.garnorel.nrm.setup.gui.SettingsGroupFlagSelectCategoryHolder;
import cc.garnorel.nrm.setup.gui.SettingsGroupFlagSelectListHolder;
import cc.garnorel.nrm.setup.gui.SettingsGroupHubHolder;
import cc.garnorel.nrm.setup.gui.SettingsGroupSelectHolder;
import cc.garnorel.nrm.setup.gui.SettingsGroupUnlockedHolder;
import cc.garnorel.nrm.setup.gui.SettingsSubTemplateEditHolder;
import cc.garnorel.nrm.setup.gui.SettingsSubTemplatesHolder;
import cc.garnorel.nrm.setup.gui.SetupHubHolder;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.setup.store.WizardDraftStore;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.setup.wizard.module.AdminManagementModule;
import cc.garnorel.nrm.setup.wizard.module.DetectRegionsModule;
import cc.garnorel.nrm.setup.wizard.module.PathTracingModule;
import cc.garnorel.nrm.setup.wizard.module.PriceEntryListModule;
import cc.garnorel.nrm.setup.wizard.module.PriceSubTemplateEditModule;
import cc.garnorel.nrm.setup.wizard.module.PriceSubTemplatesModule;
import cc.garnorel.nrm.setup.wizard.module.PublishTemplateEditModule;
import cc.garnorel.nrm.setup.wizard.module.PublishTemplatesModule;
import cc.garnorel.nrm.setup.wizard.module.RegionPriceEditModule;
import cc.garnorel.nrm.setup.wizard.module.RegionSubTemplateConfirmModule;
import cc.garnorel.nrm.setup.wizard.module.RegionSubTemplatesModule;
import cc.garnorel.nrm.setup.wizard.module.ReviewFinishModule;
import cc.garnorel.nrm.setup.wizard.module.SettingsGroupBaselineModule;
import cc.garnorel.nrm.setup.wizard.module.SettingsGroupFlagSelectCategoriesModule;
import cc.garnorel.nrm.setup.wizard.module.SettingsGroupFlagSelectListModule;
import cc.garnorel.nrm.setup.wizard.module.SettingsGroupHubModule;
import cc.garnorel.nrm.setup.wizard.module.SettingsGroupSelectModule;
import cc.garnorel.nrm.setup.wizard.module.SettingsGroupUnlockedModule;
import cc.garnorel.nrm.setup.wizard.module.SettingsSubTemplateEditModule;
import cc.garnorel.nrm.setup.wizard.module.SettingsSubTemplatesModule;
import cc.garnorel.nrm.setup.wizard.publish.PublishTemplateApplier;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;
import cc.garnorel.nrm.store.repo.AuctionRepository;
import cc.garnorel.nrm.store.repo.BranchRepository;
import cc.garnorel.nrm.store.repo.HighwayRepository;
import cc.garnorel.nrm.store.repo.ListingRepository;
import cc.garnorel.nrm.store.repo.PricePlanRepository;
import cc.garnorel.nrm.store.repo.TemplateRepository;
import cc.garnorel.nrm.util.SchedulerCompat;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Owns no GUI state itself; per-player state lives in the WizardSession objects the router hands
 * out, and open screens are recognised only by their InventoryHolder type.
 */
public final class SetupWizardCoordinator {
	
	/**
	 * Hub inventory title; the §8 prefix is the Minecraft dark gray colour code.
	 */
	private static final String TITLE = "§8NRM Setup";
	
	private final Plugin plugin;
	private final NRMConfig config;
	private final WizardRouter router;
	private final WizardInputService input;
	/**
	 * Cached once from the listing service and used by the reset checks to look up listings by
	 * world.
	 */
	private final ListingRepository listingRepository;
	
	/**
	 * The plugin argument is cast to NexusRegionManagerPlugin for the settings modules, so passing
	 * any other Plugin type fails with a ClassCastException here.
	 */
	public SetupWizardCoordinator(Plugin plugin, NRMConfig config, WorldGuardFacade wg, RegionSubTemplateStore regionTemplates, TemplateRepository templates, PricePlanRepository pricePlans, WizardInputService input, PublishTemplateStore publishTemplates, ListingService listings, AuctionRepository auctions, HighwayRepository highwayRepo, BranchRepository branchRepo) {
		this.plugin = plugin;
		this.config = config;
		listingRepository = listings.repo();
		// The anonymous Provider exposes the stores to the router and its modules; its listings()
		// calls listings.repo() on each call rather than using the cached field. Drafts are kept
		// under a setup-drafts folder in the plugin data folder.
		router = new WizardRouter(new WizardProgress.Provider() {
			@Override public RegionSubTemplateStore regionTemplates() { return regionTemplates; }
			@Override public TemplateRepository templates() { return templates; }
			@Override public PricePlanRepository pricePlans() { return pricePlans; }
			@Override public PublishTemplateStore publishTemplates() { return publishTemplates; }
			@Override public ListingRepository listings() { return listings.repo(); }
		}, new WizardDraftStore(plugin.getDataFolder().toPath().resolve("setup-drafts"), plugin.getLogger()));
		this.input = input;
		
		// The detect module's confirm callback ignores its confirm argument and always routes to
		// the region_sub_template_confirm module.
		router.register(new DetectRegionsModule(config, wg, regionTemplates, listings.repo(), input, router, this::openHub, (p, confirm) -> router.goTo(p, "region_sub_template_confirm")));
		router.register(new RegionSubTemplatesModule(regionTemplates, publishTemplates, router, this::openHub));
		router.register(new RegionSubTemplateConfirmModule(regionTemplates, router, this::openHub));
		router.register(new SettingsSubTemplatesModule((NexusRegionManagerPlugin) plugin, templates, publishTemplates, input, router, this::openHub));
		router.register(new SettingsSubTemplateEditModule((NexusRegionManagerPlugin) plugin, templates, input, router, this::openHub));
		router.register(new SettingsGroupHubModule((NexusRegionManagerPlugin) plugin, router, this::openHub));
		router.register(new SettingsGroupBaselineModule((NexusRegionManagerPlugin) plugin, input, router, this::openHub));
		router.register(new SettingsGroupUnlockedModule((NexusRegionManagerPlugin) plugin, input, router, this::openHub));
		router.register(new SettingsGroupFlagSelectCategoriesModule((NexusRegionManagerPlugin) plugin, wg, router, this::openHub));
		router.register(new SettingsGroupFlagSelectListModule((NexusRegionManagerPlugin) plugin, wg, input, router, this::openHub));
		router.register(new SettingsGroupSelectModule((NexusRegionManagerPlugin) plugin, router, this::openHub));
		router.register(new PriceSubTemplatesModule(pricePlans, publishTemplates, input, router, this::openHub));
		router.register(new PriceSubTemplateEditModule(pricePlans, regionTemplates, input, router, this::openHub));
		router.register(new PriceEntryListModule(pricePlans, regionTemplates, router, this::openHub));
		router.register(new RegionPriceEditModule(pricePlans, input, router, this::openHub));
		router.register(new PublishTemplatesModule(plugin, publishTemplates, listings, regionTemplates, templates, pricePlans, auctions, input, router, this::openHub));
		router.register(new PublishTemplateEditModule(plugin, publishTemplates, listings, regionTemplates, templates, pricePlans, input, router, this::openHub));
		router.register(new AdminManagementModule(router, this::openHub));
		router.register(new PathTracingModule(router, highwayRepo, branchRepo, this::openHub));
		// The review module gets its own PublishTemplateApplier built from the same stores the
		// publish modules use.
		router.register(new ReviewFinishModule(router, regionTemplates, templates, pricePlans, publishTemplates, new PublishTemplateApplier(publishTemplates, listings, regionTemplates, templates, pricePlans), input, this::openHub));
	}
	
	/**
	 * A setup can be reset only while it has progress and its selected publish template has no
	 * live listing. It returns true when there is no selection, or when the template, its world,
	 * its region template or that template's region list is missing. Example: selected publish
	 * template on world "w" with region set {a, b}; a listing in "w" for region "b" gives false.
	 */
	public boolean canResetSetup(Player player) {
		WizardSession session = router.session(player);
		if (!session.hasSetupProgress()) {
			return false;
		}
		String id = session.selectedPublishTemplateId();
		if (id == null || id.isBlank()) {
			return true;
		}
		PublishTemplate publish = router.progress().publishTemplates().get(id);
		if (publish == null || publish.worldName() == null || publish.regionTemplateId() == null) {
			return true;
		}
		RegionSelectionTemplate regions = router.progress().regionTemplates().get(publish.regionTemplateId());
		if (regions == null || regions.regionIds() == null) {
			return true;
		}
		// Only listings in the publish template's own world are scanned, so a listing for region
		// "a" in another world does not block the reset.
		return listingRepository.listByWorld(publish.worldName()).stream().noneMatch(listing -> regions.regionIds().contains(listing.regionId()));
	}
	
	/**
	 * When reset is not allowed the slot shows a plain black pane, which the hub click switch
	 * ignores, so the button is inert.
	 */
	public ItemStack resetSetupButton(Player player) {
		if (!canResetSetup(player)) {
			return WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
		}
		return WizardGui.item(Material.TNT, "§cReset Current Setup", List.of("§7Clear your draft and saved selections", "§7Delete templates created in this setup", "§7Published or shared templates are kept", "§cClick to restart setup"));
	}
	
	/**
	 * Private because it is reached only from the hub TNT button or the "reset" menu action. Both
	 * entry checks are repeated here because the hub may have been drawn before the state changed.
	 */
	private void resetSetup(Player player) {
		if (!router.session(player).hasSetupProgress()) {
			openHub(player);
			return;
		}
		if (!canResetSetup(player)) {
			player.sendMessage(I18n.t("§cPublished setups cannot be reset."));
			openHub(player);
			return;
		}
		WizardSession session = router.session(player);
		// Keys used here are "publish", "price", "settings" and "region"; a missing key is treated
		// as an empty set.
		Map<String, Set<String>> created = session.createdTemplates();
		WizardProgress.Provider stores = router.progress();
		// Publish templates created in this session are deleted unless one of their regions
		// already has a listing in their world, using the same test as canResetSetup.
		for (String id : created.getOrDefault("publish", Set.of())) {
			PublishTemplate publish = stores.publishTemplates().get(id);
			if (publish != null && publish.worldName() != null && publish.regionTemplateId() != null) {
				RegionSelectionTemplate regions = stores.regionTemplates().get(publish.regionTemplateId());
				if (regions != null && regions.regionIds() != null && listingRepository.listByWorld(publish.worldName()).stream().anyMatch(listing -> regions.regionIds().contains(listing.regionId()))) {
					continue;
				}
			}
			stores.publishTemplates().delete(id);
		}
		// The keep sets come from every publish template still stored, including ones from other
		// setups, so a created sub-template still referenced anywhere survives. A template with a
		// null field adds null, which no created id matches.
		Set<String> keepRegions = new HashSet<>();
		Set<String> keepSettings = new HashSet<>();
		Set<String> keepPrices = new HashSet<>();
		for (String id : stores.publishTemplates().listIds()) {
			PublishTemplate template = stores.publishTemplates().get(id);
			if (template == null) {
				continue;
			}
			keepRegions.add(template.regionTemplateId());
			keepSettings.add(template.flagTemplateId());
			keepPrices.add(template.pricePlanId());
		}
		// Price plans are deleted before the next loop gathers regions from the remaining plans,
		// so a deleted plan cannot keep its region alive. Example: created region r1 and plan p1
		// on r1, no publish templates; p1 is deleted, then r1 is not kept and is deleted too.
		for (String id : created.getOrDefault("price", Set.of())) {
			if (!keepPrices.contains(id)) {
				stores.pricePlans().delete(id);
			}
		}
		// Region templates still used by any remaining price plan, created here or not, are added
		// to keepRegions.
		for (String id : stores.pricePlans().listIds()) {
			stores.pricePlans().get(id).ifPresent(plan -> keepRegions.add(plan.regionTemplateId()));
		}
		for (String id : created.getOrDefault("settings", Set.of())) {
			if (!keepSettings.contains(id)) {
				stores.templates().delete(id);
			}
		}
		// Region templates go last because both publish templates and price plans can keep them.
		for (String id : created.getOrDefault("region", Set.of())) {
			if (!keepRegions.contains(id)) {
				stores.regionTemplates().delete(id);
			}
		}
		// Clearing the session drops the selections and the created-template record, so a second
		// reset finds no progress and just reopens the hub.
		session.clear();
		player.sendMessage(I18n.t("§aCurrent setup reset. You can start again."));
		openHub(player);
	}
	
	public ItemStack publishOverviewButton() {
		return WizardGui.item(Material.CHEST, "§bPublish Listing Templates", List.of("§7Browse all saved publishing templates", "§7View ready templates and those needing setup"));
	}
	
	/**
	 * Null selections are shown through WizardGui.nullSafe; the hub step buttons below print "-"
	 * inline instead.
	 */
	public ItemStack draftSummary(Player player) {
		WizardSession session = router.session(player);
		return WizardGui.item(Material.OBSERVER, "§bDraft Summary", List.of("§7Region: §f" + WizardGui.nullSafe(session.selectedRegionTemplateId()), "§7Settings: §f" + WizardGui.nullSafe(session.selectedFlagTemplateId()), "§7Price: §f" + WizardGui.nullSafe(session.selectedPricePlanId()), "§7Publish: §f" + WizardGui.nullSafe(session.selectedPublishTemplateId()), "§aSelections are saved when you close setup."));
	}
	
	/**
	 * Draws a 54-slot (six rows of nine) hub from fresh session values on every call, so the step
	 * buttons always show the current selections.
	 */
	public void openHub(Player player) {
		Inventory inv = I18n.createInventory(new SetupHubHolder(), 54, TITLE);
		WizardGui.fill(inv);
		WizardSession session = router.session(player);
		// Records when the hub was last opened in the session scratch data.
		session.scratchPut("wizardLastOpenMs", System.currentTimeMillis());
		
		String selRegion = session.selectedRegionTemplateId();
		String selFlag = session.selectedFlagTemplateId();
		String selPrice = session.selectedPricePlanId();
		String selPublish = session.selectedPublishTemplateId();
		
		ItemStack purple = WizardGui.item(Material.PURPLE_STAINED_GLASS_PANE, " ", List.of());
		ItemStack lightBlue = WizardGui.item(Material.LIGHT_BLUE_STAINED_GLASS_PANE, " ", List.of());
		ItemStack lightGray = WizardGui.item(Material.LIGHT_GRAY_STAINED_GLASS_PANE, " ", List.of());
		ItemStack grayBar = WizardGui.item(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
		ItemStack blackFill = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
		
		// Top row alternates by slot parity: slots 0, 2, 4, 6, 8 get purple and 1, 3, 5, 7 light
		// blue.
		for (int i = 0; i <= 8; i++) {
			inv.setItem(i, (i % 2 == 0) ? purple : lightBlue);
		}
		
		inv.setItem(9, purple);
		inv.setItem(10, draftSummary(player));
		ItemStack blackBar = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
		inv.setItem(11, blackBar);
		inv.setItem(12, blackBar);
		inv.setItem(13, blackBar);
		inv.setItem(14, blackBar);
		inv.setItem(15, blackBar);
		
		inv.setItem(16, WizardGui.item(Material.FURNACE, "§6Admin Management", List.of("§7Global server tools", "§7Path tracing + infrastructure")));
		
		inv.setItem(17, lightBlue);
		
		inv.setItem(18, purple);
		inv.setItem(19, blackFill);
		
		// Step buttons
		inv.setItem(20, WizardGui.item(Material.RECOVERY_COMPASS, "§bStep 1 · Detect Regions", List.of("§7Find and select regions", "§7Then save as a Region Sub-Template.")));
		// Each step button uses a different Material because onClick dispatches hub clicks by item
		// type, not by slot; a new button needs an unused material and a matching case there.
		inv.setItem(21, WizardGui.item(Material.PAPER, "§bStep 2 · Region Sub-Templates", List.of("§7Create or select a region set", "§7Selected: §f" + (selRegion == null ? "-" : selRegion))));
		inv.setItem(22, WizardGui.item(Material.BOOK, "§bStep 3 · Settings Sub-Templates", List.of("§7Create or select a settings sub-template", "§7Selected: §f" + (selFlag == null ? "-" : selFlag))));
		inv.setItem(23, WizardGui.item(Material.DIAMOND, "§bStep 4 · Price Sub-Templates", List.of("§7Create or select pricing", "§7Selected: §f" + (selPrice == null ? "-" : selPrice))));
		inv.setItem(24, WizardGui.item(Material.ANVIL, "§aStep 5 · Review & Generate", List.of("§7Review and publish listings", "§7Region: §f" + (selRegion == null ? "-" : selRegion), "§7Settings: §f" + (selFlag == null ? "-" : selFlag), "§7Price: §f" + (selPrice == null ? "-" : selPrice), "§7Publish: §f" + (selPublish == null ? "-" : selPublish))));
		inv.setItem(25, publishOverviewButton());
		inv.setItem(26, lightBlue);
		
		// Row 3: purple at edges
		inv.setItem(27, purple);
		// Middle of row 3
		inv.setItem(28, blackFill);
		inv.setItem(29, blackFill);
		inv.setItem(30, blackFill);
		inv.setItem(31, blackFill);
		inv.setItem(32, blackFill);
		inv.setItem(33, blackFill);
		inv.setItem(34, blackFill);
		inv.setItem(35, lightBlue);
		
		// Row 4: edges + back, reset and navigation buttons
		inv.setItem(36, purple);
		inv.setItem(37, WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Close setup menu")));
		// Either the TNT reset button or an inert black pane, decided by canResetSetup at draw
		// time.
		inv.setItem(38, resetSetupButton(player));
		
		inv.setItem(39, blackFill);
		inv.setItem(40, WizardGui.item(Material.NETHER_STAR, "§bPage Location", List.of("§7You are here")));
		inv.setItem(41, blackFill);
		inv.setItem(42, blackFill);
		
		// ARROW leads to the same admin_management module as the FURNACE button in slot 16.
		inv.setItem(43, WizardGui.item(Material.ARROW, "§aNext Menu", List.of("§7Path tracing + admin tools")));
		inv.setItem(44, lightBlue);
		
		// Row 5
		for (int i = 45; i <= 53; i++) {
			// Bottom row repeats the top pattern using the offset from 45: slot 45 is purple, 46
			// light blue, and 53 purple.
			inv.setItem(i, ((i - 45) % 2 == 0) ? purple : lightBlue);
		}
		
		player.openInventory(inv);
		// The hub is not a router module, so the active module id is cleared once it is shown;
		// onDrag still blocks drags here through the SetupHubHolder check.
		router.session(player).setActiveModuleId(null);
	}
	
	/**
	 * Maps a text action to a wizard screen. Input is trimmed and lower-cased with Locale.ROOT, so
	 * " Detect-Regions " becomes "detect-regions" and goes to the detect module. Returns false for
	 * null, blank or unknown actions so the caller can treat them as unhandled.
	 */
	public boolean handleZMenuAction(Player player, String action) {
		if (player == null || action == null || action.isBlank()) {
			return false;
		}
		
		switch (action.trim().toLowerCase(Locale.ROOT)) {
			case "reset" -> {
				resetSetup(player);
				return true;
			}
			case "hub", "home", "setup", "setup_hub", "setup-hub", "legacy", "legacy_hub", "legacy-hub" -> {
				openHub(player);
				return true;
			}
			case "detect", "detect_regions", "detect-regions" -> {
				router.goTo(player, "detect");
				return true;
			}
			case "regions", "region_sub_templates", "region-sub-templates" -> {
				router.goTo(player, "region_sub_templates");
				return true;
			}
			case "settings", "settings_sub_templates", "settings-sub-templates" -> {
				router.goTo(player, "settings_sub_templates");
				return true;
			}
			case "prices", "price_sub_templates", "price-sub-templates" -> {
				router.goTo(player, "price_sub_templates");
				return true;
			}
			case "review", "review_finish", "review-finish" -> {
				router.goTo(player, "review_finish");
				return true;
			}
			case "admin", "admin_management", "admin-management" -> {
				router.goTo(player, "admin_management");
				return true;
			}
			case "path", "path_tracing", "path-tracing" -> {
				router.goTo(player, "path_tracing");
				return true;
			}
			case "publish", "publish_templates", "publish-templates" -> {
				router.goTo(player, "publish_templates");
				return true;
			}
			// Closing ends the router session before the inventory closes.
			case "close", "exit" -> {
				router.end(player.getUniqueId());
				player.closeInventory();
				return true;
			}
			default -> {
				return false;
			}
		}
	}
	
	/**
	 * Anvil events go straight to the input service, which runs the anvil text prompts.
	 */
	public void onPrepareAnvil(PrepareAnvilEvent e) {
		input.handlePrepareAnvil(e);
	}
	
	public void onAnvilClick(InventoryClickEvent e) {
		input.handleClick(e);
	}
	
	/**
	 * A pending input prompt takes every click first; only then are hub clicks handled here and
	 * other wizard screens passed to the router.
	 */
	public void onClick(InventoryClickEvent e) {
		if (!(e.getWhoClicked() instanceof Player p)) {
			return;
		}
		
		if (input.isPrompting(p)) {
			input.handleClick(e);
			return;
		}
		
		Object holder = e.getView().getTopInventory().getHolder();
		if (holder instanceof SetupHubHolder) {
			// Cancelled before the clicked-inventory check, so clicks in the player's own
			// inventory (for example shift-clicks) cannot move items into the hub either.
			e.setCancelled(true);
			if (e.getClickedInventory() == null || e.getClickedInventory() != e.getView().getTopInventory()) {
				return;
			}
			ItemStack it = e.getCurrentItem();
			if (it == null || it.getType().isAir()) {
				return;
			}
			// Filler panes, the summary OBSERVER and the NETHER_STAR location marker fall to the
			// empty default and do nothing.
			switch (it.getType()) {
				case RECOVERY_COMPASS -> router.goTo(p, "detect");
				case PAPER -> router.goTo(p, "region_sub_templates");
				case BOOK -> router.goTo(p, "settings_sub_templates");
				case DIAMOND -> router.goTo(p, "price_sub_templates");
				case ANVIL -> router.goTo(p, "review_finish");
				case CHEST -> router.goTo(p, "publish_templates");
				// resetSetup rechecks the conditions itself, so a TNT button drawn before listings
				// were created is refused with a message.
				case TNT -> resetSetup(p);
				case FURNACE -> router.goTo(p, "admin_management");
				case BARRIER -> {
					router.end(p.getUniqueId());
					p.closeInventory();
				}
				case ARROW -> router.goTo(p, "admin_management");
				default -> {
				}
			}
			return;
		}
		
		// Top inventories that are not wizard screens are left entirely to other handlers.
		if (!isWizardHolder(holder)) {
			return;
		}
		
		router.handleClick(e);
	}
	
	/**
	 * Drags are cancelled while a prompt is open, on any wizard screen, or whenever the session
	 * still has an active module. A null session from sessionIfPresent leaves only the holder
	 * test.
	 */
	public void onDrag(InventoryDragEvent e) {
		if (!(e.getWhoClicked() instanceof Player p)) {
			return;
		}
		if (input.isPrompting(p)) {
			e.setCancelled(true);
			return;
		}
		Object holder = e.getView().getTopInventory().getHolder();
		WizardSession session = router.sessionIfPresent(p.getUniqueId());
		if (isWizardHolder(holder) || (session != null && session.activeModuleId() != null)) {
			e.setCancelled(true);
		}
	}
	
	/**
	 * The early returns stop a close caused by moving between a wizard screen and an input prompt
	 * from ending the session; only a close that passes all of them reaches the router.
	 */
	public void onClose(InventoryCloseEvent e) {
		if (!(e.getPlayer() instanceof Player p)) {
			return;
		}
		
		// The input service always sees the close first, before any of the recent-prompt checks
		// below.
		input.handleClose(e);
		if (input.wasRecentPromptConfirm(p)) {
			return;
		}
		if (input.isPrompting(p)) {
			return;
		}
		if (input.wasRecentPromptOpen(p)) {
			return;
		}
		// After a prompt has just closed, the active module's screen is refreshed in a scheduled
		// task instead of being treated as leaving the wizard.
		if (input.wasRecentPromptClose(p)) {
			WizardSession s = router.sessionIfPresent(p.getUniqueId());
			if (s != null && s.activeModuleId() != null) {
				SchedulerCompat.runEntity(p, plugin, () -> router.refresh(p));
			}
			return;
		}
		
		// Passes the close to the router before deciding whether the session ends.
		router.handleClose(e);
		
		UUID id = p.getUniqueId();
		// The decision runs as a separate task rather than inside the close event, so it checks
		// the inventory the player has open after the close. Moving to another wizard screen or
		// into a prompt keeps the session; anything else ends it.
		SchedulerCompat.runEntity(p, plugin, () -> {
			// A player who went offline gets release instead of end.
			if (!p.isOnline()) {
				router.release(id);
				return;
			}
			Inventory top = p.getOpenInventory() == null ? null : p.getOpenInventory().getTopInventory();
			InventoryHolder holder = top == null ? null : top.getHolder();
			if (isWizardHolder(holder) || input.isPrompting(p)) {
				return;
			}
			router.end(id);
		});
	}
	
	/**
	 * The input service is notified before the router releases the player's session.
	 */
	public void onQuit(PlayerQuitEvent e) {
		input.handleQuit(e);
		router.release(e.getPlayer().getUniqueId());
	}
	
	public void onChat(AsyncPlayerChatEvent e) {
	}
	
	/**
	 * Lists every holder type that counts as a wizard screen, the hub included; a new screen's
	 * holder must be added here or its clicks and drags are not handled and closing it ends the
	 * session.
	 */
	private boolean isWizardHolder(Object holder) {
		return (holder instanceof SetupHubHolder) || (holder instanceof DetectHolder) || (holder instanceof RegionSubTemplatesHolder) || (holder instanceof ConfirmRegionSubTemplateHolder) || (holder instanceof SettingsSubTemplatesHolder) || (holder instanceof SettingsSubTemplateEditHolder) || (holder instanceof SettingsGroupHubHolder)
				|| (holder instanceof SettingsGroupBaselineHolder) || (holder instanceof SettingsGroupUnlockedHolder) || (holder instanceof SettingsGroupFlagSelectCategoryHolder) || (holder instanceof SettingsGroupFlagSelectListHolder) || (holder instanceof SettingsGroupSelectHolder) || (holder instanceof PriceSubTemplatesHolder) || (holder instanceof PriceSubTemplateEditHolder) || (holder instanceof PriceEntryListHolder)
				|| (holder instanceof RegionPriceEditHolder) || (holder instanceof PublishTemplatesHolder) || (holder instanceof PublishTemplateEditHolder) || (holder instanceof ReviewHolder) || (holder instanceof AdminManagementHolder) || (holder instanceof PathTracingHolder)
				|| (holder instanceof SelectRegionsHolder) || (holder instanceof RegionSubTemplateEditRegionsHolder);
	}
}
