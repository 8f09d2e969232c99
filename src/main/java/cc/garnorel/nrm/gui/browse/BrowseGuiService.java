/*
 * Builds one ZMenuBrowseController from the plugin's services and forwards each browse request to
 * it: available listings, the player's own shops, auctions, or a single shop's details. Each open
 * method passes the controller's boolean result to the shared private helper at the bottom. That
 * helper sends the player a localized error when the menu did not open. setConfig and shutdown go
 * straight to the same controller, so config reloads and cleanup reach the instance that serves
 * every menu.
 */
package cc.garnorel.nrm.gui.browse;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.gui.admin.AdminManageGuiService;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.AuctionService;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.market.ShopTeleportService;
import cc.garnorel.nrm.nav.PathTraceService;
import cc.garnorel.nrm.visual.ParticleBorderService;
import cc.garnorel.nrm.zmenu.gui.ZMenuBrowseController;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class BrowseGuiService {

    private final ZMenuBrowseController zMenu;

    public BrowseGuiService(Plugin plugin,
                            NRMConfig config,
                            ListingService listings,
                            AuctionService auctions,
                            PathTraceService pathTrace,
                            ParticleBorderService borders,
                            AdminManageGuiService adminManage,
                            ShopTeleportService teleports) {
        // The controller is created once here and kept for the life of this service, and every
        // method below delegates to this one instance.
        this.zMenu = new ZMenuBrowseController(plugin, config, listings, auctions, pathTrace, borders, adminManage, teleports);
    }

    public void setConfig(NRMConfig config) {
        zMenu.setConfig(config);
    }

    public void open(Player player) {
        // The default open shows the available-listings view.
        openAvailable(player);
    }

    public void openAvailable(Player player) {
        open(player, zMenu.openAvailable(player));
    }

    public void openMyShops(Player player) {
        open(player, zMenu.openMyShops(player));
    }

    public void openAuctions(Player player) {
        open(player, zMenu.openAuctions(player));
    }

    public void openDetails(Player player, String shopId) {
        open(player, zMenu.openDetails(player, shopId));
    }

    public void shutdown() {
        zMenu.shutdown();
    }

    // Tells the player when the menu could not be opened.
    private static void open(Player player, boolean opened) {
        if (!opened) {
            player.sendMessage(I18n.t("§cThe region menu is unavailable. Contact a server administrator."));
        }
    }
}
