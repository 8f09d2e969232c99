/*
 * Completes the player shop command. Position 1 lists the subcommands, and adminmanage is added
 * only for senders with nrm.admin.use; later positions are chosen by the lowercased first word.
 * Most actions take a single shop id drawn from all listings, while bid draws ids from active
 * auctions and then offers sample amounts. Both id lookups swallow exceptions and return whatever
 * they had gathered.
 */
package cc.garnorel.nrm.command.tab;

import cc.garnorel.nrm.market.AuctionService;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.ListingState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

public final class ShopTabCompleter implements TabCompleter {

    private final ListingService listings;
    private final AuctionService auctions;

    public ShopTabCompleter(ListingService listings, AuctionService auctions) {
        this.listings = listings;
        this.auctions = auctions;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1) {
            List<String> top = new ArrayList<>();
            top.add("help");
            top.add("list");
            top.add("myregions");
            top.add("myshops");
            top.add("auctions");
            top.add("info");
            top.add("find");
            top.add("tp");
            top.add("teleport");
            top.add("reset");
            top.add("buy");
            top.add("rent");
            top.add("renew");
            top.add("manage");
            top.add("sublease");
            top.add("keep");
            top.add("bid");
            // Unlike every other entry, adminmanage depends on the sender holding nrm.admin.use.
            if (sender.hasPermission("nrm.admin.use")) top.add("adminmanage");
            return TabCompleteUtil.complete(args[0], top);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        return switch (sub) {
            // Each of these actions takes one shop id at position 2 and nothing after it.
            case "info", "find", "tp", "teleport", "reset", "buy", "rent", "renew", "keep" -> args.length == 2 ? TabCompleteUtil.complete(args[1], knownShopIds()) : List.of();
            case "bid" -> {
                if (args.length == 2) yield TabCompleteUtil.complete(args[1], knownAuctionShopIds());
                // The amounts are fixed samples, not values read from the auction; typing "1"
                // suggests "100" and "1000".
                if (args.length == 3) yield TabCompleteUtil.complete(args[2], "100", "500", "1000");
                yield List.of();
            }
            case "sublease" -> {
                // Only the sublease action word is completed; its later arguments get no
                // suggestions.
                if (args.length == 2) yield TabCompleteUtil.complete(args[1], "create", "accept", "deny");
                yield List.of();
            }
            default -> List.of();
        };
    }

    private Set<String> knownShopIds() {
        Set<String> out = new HashSet<>();
        try {
            for (ListingState state : ListingState.values()) {
                for (Listing listing : listings.repo().listByState(state)) {
                    if (listing.shopId() != null && !listing.shopId().isBlank()) out.add(listing.shopId());
                }
            }
        } catch (Exception ignored) {
            // best effort
        }
        return out;
    }

    /**
     * Offers only the shops that auctions.listActive() returns, not every listing, so bid
     * suggestions can differ from those of the other actions.
     */
    private Set<String> knownAuctionShopIds() {
        Set<String> out = new HashSet<>();
        try {
            auctions.listActive().forEach(a -> {
                if (a.shopId() != null && !a.shopId().isBlank()) out.add(a.shopId());
            });
        } catch (Exception ignored) {
            // best effort
        }
        return out;
    }
}
