/*
 * Opens the rental management GUI for a player who holds rental.use. Console and other non-player
 * senders get a refusal, and arguments are ignored.
 */
package cc.garnorel.nrm.command;

import cc.garnorel.nrm.gui.rental.RentalManageGuiService;
import cc.garnorel.nrm.i18n.I18n;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class RentalCommand implements CommandExecutor {
    private final RentalManageGuiService rentalGui;

    public RentalCommand(RentalManageGuiService rentalGui) {
        this.rentalGui = rentalGui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The pattern match binds p only for players. Every path returns true, so Bukkit never
        // adds its usage message.
        if (sender instanceof Player p) {
            if (!p.hasPermission("rental.use")) {
                p.sendMessage(I18n.t("§cNo permission."));
                return true;
            }
            rentalGui.openFor(p);
            return true;
        }
        sender.sendMessage(I18n.t("Players only."));
        return true;
    }
}
