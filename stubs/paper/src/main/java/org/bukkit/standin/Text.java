// Stand-in for the Paper server (no registry here serves it): how text reaches the output.
package org.bukkit.standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.ChatColor;

/** Messages and titles are printed as plain text, without colour codes. */
final class Text {
    private Text() {}

    static String plain(Component component) {
        return component == null ? "" : ChatColor.stripColor(PlainTextComponentSerializer.plainText().serialize(component));
    }

    static String plainLegacy(String text) {
        return text == null ? "" : ChatColor.stripColor(text);
    }

    /** Prints "<who> <- <line>" for each line of the message. */
    static void deliver(String who, String message) {
        for (String line : String.valueOf(message).split("\n", -1)) {
            StandIn.print(who + " <- " + ChatColor.stripColor(line));
        }
    }
}
