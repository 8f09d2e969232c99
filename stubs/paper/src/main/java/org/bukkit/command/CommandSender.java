// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Anyone who can run commands and receive messages; Adventure messages come from Audience. */
public interface CommandSender extends Audience {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String name);

    boolean isOp();
}
