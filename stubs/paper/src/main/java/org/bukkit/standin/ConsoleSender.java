// Stand-in for the Paper server (no registry here serves it): the console as a command sender.
package org.bukkit.standin;

import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

/** The console: may do everything; messages print as "console <- text". */
final class ConsoleSender implements ConsoleCommandSender {
    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        Text.deliver("console", message);
    }

    @Override
    public void sendMessage(Component message) {
        Text.deliver("console", Text.plain(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
