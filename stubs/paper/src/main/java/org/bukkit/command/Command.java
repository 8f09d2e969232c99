// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.command;

import java.util.List;

/** A command as plugin.yml declares it. */
public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private final String permission;
    private final String usage;

    protected Command(String name, List<String> aliases, String permission, String usage) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
        this.permission = permission;
        this.usage = usage;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getPermission() {
        return permission;
    }

    public String getUsage() {
        return usage;
    }

    /** True when the sender may run it; otherwise tells them so. */
    public boolean testPermission(CommandSender sender) {
        if (permission == null || permission.isEmpty() || sender.hasPermission(permission)) {
            return true;
        }
        sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
        return false;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
