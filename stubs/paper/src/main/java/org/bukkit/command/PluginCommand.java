// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** A plugin.yml command; runs its executor (the plugin unless set) and its tab completer. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String permission, String usage, Plugin owner) {
        super(name, aliases, permission, usage);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public CommandExecutor getExecutor() {
        return executor != null ? executor : (CommandExecutor) owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException for a disabled plugin; this stub messages the sender
        // and returns true.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
            return true;
        }
        if (!testPermission(sender)) {
            return true;
        }
        boolean ok;
        try {
            ok = getExecutor().onCommand(sender, this, label, args);
        } catch (RuntimeException e) {
            throw new CommandException("Unhandled exception executing command '" + label + "' in plugin " + owner.getName(), e);
        }
        if (!ok && getUsage() != null && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = null;
        // Unlike Bukkit, a completer returning null does not fall back to a TabCompleter executor.
        if (completer != null) {
            result = completer.onTabComplete(sender, this, alias, args);
        } else if (getExecutor() instanceof TabCompleter tc) {
            result = tc.onTabComplete(sender, this, alias, args);
        }
        if (result != null) {
            return result;
        }
        // No completions offered: like the server, suggest online player names.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(p.getName());
            }
        }
        return names;
    }
}
