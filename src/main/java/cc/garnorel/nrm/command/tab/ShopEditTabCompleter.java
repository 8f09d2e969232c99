/*
 * Completes the standalone shop edit command. The first argument offers waypoint or baseline, and
 * the second offers known shop ids only after one of those words, matched case-insensitively. Shop
 * ids come from the listings of every state, with blank ones skipped.
 */
package cc.garnorel.nrm.command.tab;

import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.ListingState;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

public final class ShopEditTabCompleter implements TabCompleter {

    private final ListingService listings;

    public ShopEditTabCompleter(ListingService listings) {
        this.listings = listings;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1) {
            return TabCompleteUtil.complete(args[0], "waypoint", "baseline");
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // Any other first word gives no suggestions for the second position.
            if ("waypoint".equals(sub) || "baseline".equals(sub)) {
                return TabCompleteUtil.complete(args[1], knownShopIds());
            }
        }
        return List.of();
    }

    /**
     * Lookup failures are swallowed, so the ids collected before an exception are returned,
     * possibly none.
     */
    private Set<String> knownShopIds() {
        Set<String> out = new HashSet<>();
        try {
            for (ListingState state : ListingState.values()) {
                for (Listing listing : listings.repo().listByState(state)) {
                    if (listing.shopId() != null && !listing.shopId().isBlank()) out.add(listing.shopId());
                }
            }
        } catch (Exception ignored) {
            // best-effort only
        }
        return out;
    }
}
