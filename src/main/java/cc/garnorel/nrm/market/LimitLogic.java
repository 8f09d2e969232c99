/*
 * Decides whether a player may take another listing: their active owned listings must be fewer
 * than the largest total limit among the limit groups they hold the permission for.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.store.repo.ListingRepository;

import java.util.Map;

import org.bukkit.entity.Player;

public final class LimitLogic {
    private LimitLogic() {}

    public static boolean canAcquire(NRMConfig config, Player p, ListingRepository listings) {
        int bestTotal = 0, bestOwned = 0, bestRented = 0;
        for (Map.Entry<String, NRMConfig.LimitGroup> e : config.limitGroups().entrySet()) {
            String id = e.getKey();
            if (!p.hasPermission("nrm.limitgroup." + id)) continue;
            NRMConfig.LimitGroup g = e.getValue();
            bestTotal = Math.max(bestTotal, g.maxTotal());
            bestOwned = Math.max(bestOwned, g.maxOwned());
            bestRented = Math.max(bestRented, g.maxRented());
        }
        // If no permitted group raised the total above 0, the default group's limits replace the
        // results. If there is no default group either, the limit stays 0 and the method returns
        // false.
        if (bestTotal == 0 && config.limitGroups().containsKey("default")) {
            NRMConfig.LimitGroup g = config.limitGroups().get("default");
            bestTotal = g.maxTotal();
            bestOwned = g.maxOwned();
            bestRented = g.maxRented();
        }
        int active = listings.listActiveByOwner(p.getUniqueId()).size();
        // Example: permitted groups with maxTotal 2 and 5 give a limit of 5, so 4 active listings
        // pass and 5 fail.
        return active < bestTotal;
    }
}
