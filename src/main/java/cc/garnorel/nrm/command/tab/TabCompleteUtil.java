/*
 * Shared helpers for the tab completers: case-insensitive prefix filtering of candidate strings,
 * and the names of the server's loaded worlds.
 */
package cc.garnorel.nrm.command.tab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Bukkit;

final class TabCompleteUtil {

    private TabCompleteUtil() {
    }

    static List<String> complete(String token, String... options) {
        return complete(token, Arrays.asList(options));
    }

    /**
     * A null or empty token keeps every non-blank option; the TreeSet sorts results
     * case-insensitively and keeps only the first of options that differ only in case, so "Shop1"
     * and "shop1" give one entry.
     */
    static List<String> complete(String token, Collection<String> options) {
        String needle = token == null ? "" : token.toLowerCase(Locale.ROOT);
        Set<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String option : options) {
            if (option == null || option.isBlank()) continue;
            if (needle.isEmpty() || option.toLowerCase(Locale.ROOT).startsWith(needle)) {
                out.add(option);
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Names come in the order Bukkit.getWorlds returns them; complete() sorts them again.
     */
    static List<String> worldNames() {
        List<String> out = new ArrayList<>();
        Bukkit.getWorlds().forEach(w -> out.add(w.getName()));
        return out;
    }
}
