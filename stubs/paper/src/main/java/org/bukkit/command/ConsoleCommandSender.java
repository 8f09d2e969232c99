// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
