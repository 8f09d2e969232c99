/*
 * Command handler for the minimal boot mode: whatever the sender or arguments are, it replies with
 * three fixed lines saying features are limited and that MySQL must be enabled.
 */
package cc.garnorel.nrm.command;

import cc.garnorel.nrm.i18n.I18n;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public final class FallbackCommand implements CommandExecutor {
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        sender.sendMessage(I18n.t("§cNRM is running in JSON fallback mode (minimal boot)."));
        sender.sendMessage(I18n.t("§eOnly limited commands are available in this mode."));
        sender.sendMessage(I18n.t("§eEnable MySQL in config.yml and restart for full features."));
        // Returning true stops Bukkit from also printing the command's usage text.
        return true;
    }
}
