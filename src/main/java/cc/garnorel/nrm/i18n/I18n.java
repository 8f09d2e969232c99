/*
 * Static text facade that forwards to one shared MessageManager once bind has been called, or
 * falls back to simple placeholder substitution before that. Each public method reads the volatile
 * field once into a local, so a bind on another thread cannot swap the manager between the null
 * check and the call.
 */
package cc.garnorel.nrm.i18n;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Static i18n facade; falls back to plain {@code {n}} placeholder substitution when no
 * message manager is bound.
 */
public final class I18n {
    private static volatile MessageManager messages;

    private I18n() {
    }

    /**
     * Passing null unbinds the manager and returns every method to fallback mode.
     */
    public static void bind(LanguageService languageService) {
        messages = languageService == null ? null : new MessageManager(languageService);
    }

    public static void bind(MessageManager messageManager) {
        messages = messageManager;
    }

    public static MessageManager messages() {
        return messages;
    }

    public static String t(String keyOrSource, Object... args) {
        MessageManager m = messages;
        if (m == null) {
            return fallback(keyOrSource, args);
        }
        return m.legacy(keyOrSource, args);
    }

    public static List<String> t(List<String> source) {
        MessageManager m = messages;
        if (m == null) {
            // With no manager the same list is returned untouched, not a copy.
            return source;
        }
        return m.legacy(source);
    }

    public static Component component(String keyOrSource, Object... args) {
        MessageManager m = messages;
        if (m == null) {
            return Component.text(fallback(keyOrSource, args));
        }
        return m.component(keyOrSource, args);
    }

    public static void send(CommandSender target, String keyOrSource, Object... args) {
        MessageManager m = messages;
        if (m == null) {
            // Unbound mode skips a null target rather than failing.
            if (target != null) {
                target.sendMessage(fallback(keyOrSource, args));
            }
            return;
        }
        m.send(target, keyOrSource, args);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title, Object... args) {
        MessageManager m = messages;
        if (m == null) {
            return Bukkit.createInventory(holder, size, fallback(title, args));
        }
        return m.createInventory(holder, size, title, args);
    }

    /**
     * Replaces "{i}" with the i-th argument in index order, so "{0} of {1}" with 3 and 5 gives "3
     * of 5". Null text gives "", null arguments print "null", and unmatched placeholders stay as
     * they are.
     */
    private static String fallback(String text, Object... args) {
        if (text == null) {
            return "";
        }
        String out = text;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                out = out.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return out;
    }
}
