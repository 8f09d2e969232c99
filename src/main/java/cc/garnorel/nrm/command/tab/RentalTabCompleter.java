package cc.garnorel.nrm.command.tab;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

/**
 * Tab completion for /rental. The command takes no arguments (it opens the rental screen for where
 * the player stands), so nothing is suggested. The empty list, unlike null, also keeps Bukkit from
 * offering player names.
 */
public final class RentalTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        return List.of();
    }
}
