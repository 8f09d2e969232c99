/*
 * Prints a startup summary to the server console: an ASCII banner, then aligned label/value rows
 * for platform, language, economy, database, WorldGuard, data counts and template counts, then a
 * footer. print gathers every value from the services passed in. Where a service is null or a
 * count throws, the row shows "warming up..." instead, so the banner can be printed before loading
 * finishes. Rows are assembled by row, padLabel and padValue, which pad labels to 10 characters
 * and values to 26 so the columns line up. The region count combines the configured detect groups
 * with the WorldGuard region ids of one chosen world.
 */
package cc.garnorel.nrm.runtime;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.economy.EconomyProvider;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.store.Database;
import cc.garnorel.nrm.store.repo.ListingRepository;
import cc.garnorel.nrm.store.repo.PricePlanRepository;
import cc.garnorel.nrm.store.repo.TemplateRepository;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.World;

public final class StartupBanner {

    private StartupBanner() {}

    public static void print(String version,
                             String language,
                             NRMConfig config,
                             Database database,
                             EconomyProvider economy,
                             WorldGuardFacade worldGuard,
                             RegionSubTemplateStore regionTemplates,
                             PublishTemplateStore publishTemplates,
                             TemplateRepository templates,
                             PricePlanRepository pricePlans,
                             ListingRepository listings) {
        // Without a config nothing is printed, not even the ASCII art, because most rows read from
        // it.
        if (config == null) return;

        final Audience console = Bukkit.getConsoleSender();
        printAscii(console);

        final String econProvider = economy == null ? "Disabled" : economy.name();
        // The null check is on the economy section, but the value shown is the default currency
        // id; a missing section shows "-".
        final String currency = config.economy() == null ? "-" : config.defaultCurrencyId();
        final boolean mysql = database != null && database.isMysql();
        final String dbMode = mysql ? "MYSQL" : "JSON";
        // MySQL mode shows the configured database name, or "-" when the mysql section is absent
        // or the name is blank. JSON mode always shows the fixed label.
        final String dbLabel = mysql
                ? safe(config.database().mysql() == null ? "" : config.database().mysql().database())
                : "json-store";
        // The status comes from the plugin manager, not from the worldGuard argument, so it can
        // read "Hooked" while the facade passed in is null.
        final boolean wgHooked = Bukkit.getPluginManager().isPluginEnabled("WorldGuard");

        final String regionsCount = countDetectedRegions(config, worldGuard);
        final String groupsCount = config.detectGroups() == null ? "0" : String.valueOf(config.detectGroups().size());
        final String listingsCount = countListings(listings);

        // A null store means it has not been built yet, so a placeholder is shown rather than "0".
        final String regionTemplatesCount = regionTemplates == null ? "warming up..." : String.valueOf(regionTemplates.listIds().size());
        final String flagTemplatesCount = templates == null ? "warming up..." : String.valueOf(templates.listIds().size());
        final String publishTemplatesCount = publishTemplates == null ? "warming up..." : String.valueOf(publishTemplates.listIds().size());
        final String pricePlansCount = pricePlans == null ? "warming up..." : String.valueOf(pricePlans.listIds().size());

        final String platform = detectPlatform();
        final String lang = safe(language).toLowerCase(Locale.ROOT);

        console.sendMessage(Component.text(
                "NRM • Nexus Region Manager v" + version,
                NamedTextColor.AQUA,
                TextDecoration.BOLD
        ));

        console.sendMessage(row("Platform", platform, true));
        console.sendMessage(row("Language", lang, true));
        console.sendMessage(row("Economy", econProvider + " (" + currency + ")", true));
        console.sendMessage(row("Database", dbMode + " (" + dbLabel + ")", true));
        // This is the only row whose mark can be a red cross; the other rows always pass true.
        console.sendMessage(row("WorldGuard", wgHooked ? "Hooked" : "Missing", wgHooked));
        console.sendMessage(
                Component.empty()
                        .append(Component.text(padLabel("Data") + ": ", NamedTextColor.LIGHT_PURPLE))
                        .append(Component.text(
                                "Regions " + regionsCount + " | Groups " + groupsCount + " | Listings " + listingsCount,
                                NamedTextColor.GREEN
                        ))
        );
        console.sendMessage(
                Component.empty()
                        .append(Component.text(padLabel("Templates") + ": ", NamedTextColor.LIGHT_PURPLE))
                        .append(Component.text(
                                "Region " + regionTemplatesCount
                                        + " | Flags " + flagTemplatesCount
                                        + " | Publish " + publishTemplatesCount
                                        + " | PricePlans " + pricePlansCount,
                                NamedTextColor.GREEN
                        ))
        );
        console.sendMessage(Component.text(
                "──────────────────────────────────────────────────────────",
                NamedTextColor.DARK_GRAY
        ));
        console.sendMessage(
                Component.empty()
                        .append(Component.text("Discord: ", NamedTextColor.LIGHT_PURPLE))
                        .append(Component.text("community.example/invite", NamedTextColor.AQUA))
                        .append(Component.text("   Website: ", NamedTextColor.LIGHT_PURPLE))
                        .append(Component.text("regions-plugin.example", NamedTextColor.AQUA))
        );
    }

    /**
     * Example: row("Language", "en", true) gives "Language  : ", then "en" padded to 26
     * characters, then " ✓". A value longer than 26 characters is kept whole and pushes the mark
     * to the right.
     */
    private static Component row(String label, String value, boolean ok) {
        return Component.empty()
                .append(Component.text(padLabel(label) + ": ", NamedTextColor.LIGHT_PURPLE))
                .append(Component.text(padValue(value, 26), NamedTextColor.GREEN))
                .append(Component.text(ok ? " ✓" : " ✗", ok ? NamedTextColor.GREEN : NamedTextColor.RED));
    }

    private static void printAscii(Audience console) {
        final String banner = "" +
                " ___   __    ______    ___ __ __\n" +
                "/__/\\ /__/\\ /_____/\\  /__//_//_/\\\n" +
                "\\::\\_\\\\  \\ \\\\:::_ \\ \\ \\::\\| \\| \\ \\\n" +
                " \\:. `-\\  \\ \\\\:(_) ) )_\\:.      \\ \\\n" +
                "  \\:. _    \\ \\\\: __ `\\ \\\\:.\\-/\\  \\ \\\n" +
                "   \\. \\`-\\  \\ \\\\ \\ `\\ \\ \\\\. \\  \\  \\ \\\n" +
                "    \\__\\/ \\__\\/ \\_\\/ \\_\\/ \\__\\/ \\__\\/\n";
        // Splitting on \R accepts any line-break style, and blank lines are not sent.
        for (final String line : banner.split("\\R")) {
            if (line.isBlank()) continue;
            console.sendMessage(Component.text(line, NamedTextColor.DARK_AQUA));
        }
    }

    /**
     * A region id counts for a group when its lowercased form starts with the group's lowercased
     * prefix and the rest is at least pad digits and nothing else. With prefix "plot_" and pad 3,
     * "Plot_007" and "plot_0012" count, but "plot_7" and "plot_a01" do not. An id that matches two
     * groups is counted once for each group. Any exception, including a null group map, yields the
     * placeholder.
     */
    private static String countDetectedRegions(NRMConfig config, WorldGuardFacade worldGuard) {
        try {
            World w = defaultWorldForDetect(config);
            if (w == null || worldGuard == null) return "warming up...";

            Set<String> ids = worldGuard.listRegionIds(w);
            if (ids.isEmpty()) return "0";

            int count = 0;
            for (NRMConfig.DetectGroup g : config.detectGroups().values()) {
                final String pfx = g.prefix().toLowerCase(Locale.ROOT);
                // A pad below 1 is raised to 1, so at least one digit is always required.
                final int pad = Math.max(1, g.pad());

                for (String id : ids) {
                    if (id == null) continue;
                    String s = id.toLowerCase(Locale.ROOT);
                    if (!s.startsWith(pfx)) continue;

                    String suffix = s.substring(pfx.length());
                    if (!suffix.matches("\\d{" + pad + ",}")) continue;

                    count++;
                }
            }
            return String.valueOf(count);
        } catch (Exception ignored) {
            return "warming up...";
        }
    }

    /**
     * Uses the configured spawn world if it is loaded; otherwise the first loaded world, or null
     * when no worlds are loaded.
     */
    private static World defaultWorldForDetect(NRMConfig config) {
        final String w = config.spawnWorld();
        final World world = w == null ? null : Bukkit.getWorld(w);
        if (world != null) return world;
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
    }

    /**
     * Sums the per-state counts into one total, so listings in every state are included. A failing
     * query yields the placeholder.
     */
    private static String countListings(ListingRepository listings) {
        try {
            if (listings == null) return "warming up...";
            long sum = 0;
            for (long v : listings.countsByState().values()) sum += v;
            return String.valueOf(sum);
        } catch (Exception ignored) {
            return "warming up...";
        }
    }

    /**
     * The platform is "Folia" when the server name or version contains "folia" in any letter case;
     * every other server is reported as "Paper".
     */
    private static String detectPlatform() {
        String name = safe(Bukkit.getName()).toLowerCase(Locale.ROOT);
        String version = safe(Bukkit.getVersion()).toLowerCase(Locale.ROOT);
        if (name.contains("folia") || version.contains("folia")) return "Folia";
        return "Paper";
    }

    /**
     * Pads on the right to 10 characters, for example "Data" becomes "Data" plus six spaces.
     * Longer labels are returned unchanged.
     */
    private static String padLabel(String label) {
        final int width = 10;
        if (label.length() >= width) return label;
        return label + " ".repeat(width - label.length());
    }

    private static String padValue(String value, int width) {
        if (value.length() >= width) return value;
        return value + " ".repeat(width - value.length());
    }

    /**
     * Null and blank strings both become "-", so callers can lowercase or concatenate the result
     * without a null check.
     */
    private static String safe(String s) {
        return (s == null || s.isBlank()) ? "-" : s;
    }
}
