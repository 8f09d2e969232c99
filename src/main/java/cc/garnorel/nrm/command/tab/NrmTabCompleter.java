/*
 * Supplies tab completions for the admin nrm command. The first argument is matched against a
 * subcommand list, and the admin-only entries appear only when hasAdmin passes. Later arguments
 * are routed by the lowercased subcommand to a helper that picks suggestions from the argument
 * count. Dynamic suggestions come from listing shop ids, world region ids, template, price plan
 * and publish template ids, and currency ids, and TabCompleteUtil filters them by prefix. Lookups
 * that throw give empty or partial sets, so completion itself does not fail.
 */
package cc.garnorel.nrm.command.tab;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.ListingMode;
import cc.garnorel.nrm.model.ListingState;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.store.repo.PricePlanRepository;
import cc.garnorel.nrm.store.repo.TemplateRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class NrmTabCompleter implements TabCompleter {

    private final NRMConfig config;
    private final ListingService listings;
    private final TemplateRepository templates;
    private final PricePlanRepository pricePlans;
    private final PublishTemplateStore publishTemplates;

    public NrmTabCompleter(NRMConfig config, ListingService listings, TemplateRepository templates,
                           PricePlanRepository pricePlans, PublishTemplateStore publishTemplates) {
        this.config = config;
        this.listings = listings;
        this.templates = templates;
        this.pricePlans = pricePlans;
        this.publishTemplates = publishTemplates;
    }

    /**
     * Bukkit passes the word being typed as the last element of args, so args.length is the
     * position being completed: length 1 completes the subcommand, and each helper reads the slot
     * that matches the length.
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1) {
            return completeTopLevel(sender, args[0]);
        }

        // Locale.ROOT lowercasing routes "PUBLISH" like "publish" whatever the server locale is;
        // subcommands missing from the switch, such as nav, stats or reload, get no further
        // suggestions.
        String sub = args[0].toLowerCase(Locale.ROOT);
        return switch (sub) {
            case "template" -> completeTemplate(args);
            case "priceplan" -> completePricePlan(args);
            case "publish" -> completePublish(args);
            case "publishbatch" -> completePublishBatch(args);
            case "unpublish" -> completeUnpublish(args);
            case "highway" -> args.length == 2 ? TabCompleteUtil.complete(args[1], "setup", "start", "pause", "stop", "finish") : List.of();
            case "branch" -> args.length == 2 ? TabCompleteUtil.complete(args[1], "setup", "start", "finish") : List.of();
            case "path" -> completePath(sender, args);
            case "snapshot" -> completeSnapshot(args);
            case "restore" -> args.length == 2 ? TabCompleteUtil.complete(args[1], knownShopIds()) : List.of();
            case "reset" -> args.length == 2 ? TabCompleteUtil.complete(args[1], knownShopIds()) : List.of();
            case "shopedit" -> completeShopEdit(args);
            // audit takes a shop id at position 2 and offers sample counts at position 3, so
            // typing "5" suggests "50".
            case "audit" -> args.length == 2 ? TabCompleteUtil.complete(args[1], knownShopIds())
                : (args.length == 3 ? TabCompleteUtil.complete(args[2], "20", "50", "100") : List.of());
            case "purge" -> args.length == 2 ? TabCompleteUtil.complete(args[1], "confirm") : List.of();
            default -> List.of();
        };
    }

    /**
     * help and path are offered to everyone, and the rest only when hasAdmin passes; the typed
     * prefix then filters the list, so "pu" yields publish, publishbatch and purge in that sorted
     * order.
     */
    private List<String> completeTopLevel(CommandSender sender, String token) {
        List<String> out = new ArrayList<>();
        out.add("help");
        out.add("path");
        if (hasAdmin(sender)) {
            out.add("template");
            out.add("priceplan");
            out.add("publish");
            out.add("publishbatch");
            out.add("unpublish");
            out.add("nav");
            out.add("highway");
            out.add("branch");
            out.add("stats");
            out.add("snapshot");
            out.add("restore");
            out.add("reset");
            out.add("shopedit");
            out.add("setup");
            out.add("guicheck");
            out.add("reload");
            out.add("doctor");
            out.add("audit");
            out.add("purge");
        }
        return TabCompleteUtil.complete(token, out);
    }

    private List<String> completeTemplate(String[] args) {
        if (args.length == 2) {
            return TabCompleteUtil.complete(args[1], "list", "create");
        }
        return List.of();
    }

    /**
     * The layout is priceplan set <plan> <shop> <mode>, followed by three slots that are offered
     * only "-"; any other action word stops completion after its own position.
     */
    private List<String> completePricePlan(String[] args) {
        if (args.length == 2) {
            return TabCompleteUtil.complete(args[1], "list", "create", "set");
        }
        if (args.length == 3 && "set".equalsIgnoreCase(args[1])) {
            return TabCompleteUtil.complete(args[2], pricePlans.listIds());
        }
        // Reached only with at least three arguments, so args[1] exists; a non-set action such as
        // "list" returns nothing here instead of falling into the set slots.
        if (!"set".equalsIgnoreCase(args[1])) {
            return List.of();
        }
        if (args.length == 4) {
            return TabCompleteUtil.complete(args[3], knownShopIds());
        }
        if (args.length == 5) {
            return TabCompleteUtil.complete(args[4], ListingMode.BUY.name(), ListingMode.RENT.name(), ListingMode.BOTH.name());
        }
        if (args.length == 6 || args.length == 7 || args.length == 8) {
            return TabCompleteUtil.complete(args[args.length - 1], "-");
        }
        return List.of();
    }

    /**
     * The layout is publish <world> <region> <shop> <template> <mode>, then three "-" slots, then
     * <currency>; the world chosen at position 2 scopes the region ids offered at position 3.
     */
    private List<String> completePublish(String[] args) {
        if (args.length == 2) {
            List<String> out = new ArrayList<>();
            out.add("list");
            out.addAll(TabCompleteUtil.worldNames());
            return TabCompleteUtil.complete(args[1], out);
        }
        if (args.length > 2 && "list".equalsIgnoreCase(args[1])) {
            return List.of();
        }
        if (args.length == 3) {
            // args[1] is treated as a world name, so an unknown or mistyped world gives no region
            // suggestions.
            return TabCompleteUtil.complete(args[2], knownRegionIds(args[1]));
        }
        if (args.length == 4) {
            return TabCompleteUtil.complete(args[3], knownShopIds());
        }
        if (args.length == 5) {
            return TabCompleteUtil.complete(args[4], templates.listIds());
        }
        if (args.length == 6) {
            return TabCompleteUtil.complete(args[5], ListingMode.BUY.name(), ListingMode.RENT.name(), ListingMode.BOTH.name());
        }
        if (args.length == 7 || args.length == 8 || args.length == 9) {
            return TabCompleteUtil.complete(args[args.length - 1], "-");
        }
        // The tenth argument is the currency, as in "publish world r1 s1 t1 BUY - - - <currency>".
        if (args.length == 10) {
            return TabCompleteUtil.complete(args[9], knownCurrencyIds());
        }
        return List.of();
    }

    /**
     * The layout is publishbatch <world> <template> <shop selection> <price plan> <currency>.
     */
    private List<String> completePublishBatch(String[] args) {
        if (args.length == 2) {
            return TabCompleteUtil.complete(args[1], TabCompleteUtil.worldNames());
        }
        if (args.length == 3) {
            return TabCompleteUtil.complete(args[2], templates.listIds());
        }
        if (args.length == 4) {
            // Besides existing shop ids, "list" and the literal range hint "shop01..shop20" are
            // offered; the ids are copied into a list so the hints can be appended.
            List<String> out = new ArrayList<>(knownShopIds());
            out.add("list");
            out.add("shop01..shop20");
            return TabCompleteUtil.complete(args[3], out);
        }
        if (args.length == 5) {
            return TabCompleteUtil.complete(args[4], pricePlans.listIds());
        }
        if (args.length == 6) {
            return TabCompleteUtil.complete(args[5], knownCurrencyIds());
        }
        return List.of();
    }

    /**
     * Offers both shop ids and publish template ids; the HashSet drops an id that appears in both
     * before sorting.
     */
    private List<String> completeUnpublish(String[] args) {
        if (args.length == 2) {
            Set<String> out = new HashSet<>(knownShopIds());
            out.addAll(publishTemplates.listIds());
            return TabCompleteUtil.complete(args[1], out);
        }
        return List.of();
    }

    private List<String> completeShopEdit(String[] args) {
        if (args.length == 2) {
            return TabCompleteUtil.complete(args[1], "waypoint", "baseline");
        }
        if (args.length == 3) {
            return TabCompleteUtil.complete(args[2], knownShopIds());
        }
        return List.of();
    }

    /**
     * A player sees regions of the world they stand in, while any other sender, such as the
     * console, sees the regions of every loaded world merged; "cancel" is always added.
     */
    private List<String> completePath(CommandSender sender, String[] args) {
        if (args.length != 2) return List.of();
        Set<String> ids = new HashSet<>();
        if (sender instanceof Player player && player.getWorld() != null) {
            ids.addAll(knownRegionIds(player.getWorld().getName()));
        } else {
            for (String worldName : TabCompleteUtil.worldNames()) {
                ids.addAll(knownRegionIds(worldName));
            }
        }
        ids.add("cancel");
        return TabCompleteUtil.complete(args[1], ids);
    }

    private List<String> completeSnapshot(String[] args) {
        if (args.length == 2) {
            return TabCompleteUtil.complete(args[1], "create", "restore", "status");
        }
        if (args.length == 3) {
            return TabCompleteUtil.complete(args[2], knownShopIds());
        }
        return List.of();
    }

    /**
     * Returns an empty set for a blank name, a world Bukkit does not have loaded, or any exception
     * from listings.wg(), so one bad lookup only removes suggestions.
     */
    private Set<String> knownRegionIds(String worldName) {
        if (worldName == null || worldName.isBlank()) return Set.of();
        World world = org.bukkit.Bukkit.getWorld(worldName);
        if (world == null) return Set.of();
        try {
            return listings.wg().listRegionIds(world);
        } catch (Exception ignored) {
            return Set.of();
        }
    }

    /**
     * Collects the distinct non-blank shop ids across the listings of every ListingState; if a
     * lookup throws partway, the ids gathered from earlier states are still returned.
     */
    private Set<String> knownShopIds() {
        Set<String> ids = new HashSet<>();
        try {
            for (ListingState state : ListingState.values()) {
                for (Listing listing : listings.repo().listByState(state)) {
                    if (listing.shopId() != null && !listing.shopId().isBlank()) ids.add(listing.shopId());
                }
            }
        } catch (Exception ignored) {
            // autocomplete best-effort only
        }
        return ids;
    }

    /**
     * "money" is always included next to the configured default currency; when the default is
     * "money" the set keeps one copy.
     */
    private List<String> knownCurrencyIds() {
        Set<String> out = new HashSet<>();
        if (config.defaultCurrencyId() != null && !config.defaultCurrencyId().isBlank()) {
            out.add(config.defaultCurrencyId());
        }
        out.add("money");
        return new ArrayList<>(out);
    }

    /**
     * Any one of the three permission nodes, or operator status, unlocks the admin suggestions.
     */
    private boolean hasAdmin(CommandSender sender) {
        return sender.hasPermission("nrm.admin.*")
            || sender.hasPermission("nrm.admin.use")
            || sender.hasPermission("nrm.admin")
            || sender.isOp();
    }
}
