// Stand-in for Vault (no registry here serves it): the plugin, registering an Economy over Balances, and the console's money line.
package net.milkbowl.vault.standin;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.standin.StandIn;

public final class VaultPlugin extends JavaPlugin implements Economy {
    @Override
    public void onEnable() {
        // Unlike real Vault, which only bridges to an economy plugin that registers its own
        // provider, this stub registers itself as the Economy, keeping balances in memory, and
        // adds a console money line.
        getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal);
        StandIn.consoleLine("money", "money <player> [amount]", args -> {
            if (args.length == 0) {
                StandIn.print("usage: money <player> [amount]");
                return;
            }
            OfflinePlayer player = Bukkit.getOfflinePlayer(args[0]);
            if (args.length > 1) {
                try {
                    Balances.deposit(player.getUniqueId(), Double.parseDouble(args[1]));
                } catch (NumberFormatException ex) {
                    StandIn.print("usage: money <player> [amount]");
                    return;
                }
            }
            StandIn.print("money " + args[0] + " = " + Balances.get(player.getUniqueId()));
        });
    }

    /** A new server in the same JVM starts with empty accounts. */
    @Override
    public void onDisable() {
        Balances.clear();
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return Balances.get(player.getUniqueId());
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        boolean ok = Balances.withdraw(player.getUniqueId(), amount);
        return new EconomyResponse(amount, getBalance(player), ok, ok ? null : "Insufficient funds");
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        boolean ok = Balances.deposit(player.getUniqueId(), amount);
        return new EconomyResponse(amount, getBalance(player), ok, ok ? null : "Cannot deposit a negative amount");
    }
}
