package cc.garnorel.nrm.command.tab;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

/**
 * Tab completion for every command in JSON fallback mode. FallbackCommand answers any arguments
 * with the same notice, so nothing is suggested. The empty list, unlike null, also keeps Bukkit
 * from offering player names.
 */
public final class FallbackTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        return List.of();
    }
}
