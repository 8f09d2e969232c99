package cc.garnorel.nrm.economy;

import org.bukkit.OfflinePlayer;

/**
 * Used when no economy can be hooked, on Folia, or with economy.provider NONE. It is never
 * available and moves no money: balances read 0, every withdrawal fails and deposits are dropped.
 */
public final class DisabledEconomyProvider implements EconomyProvider {

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public String name() {
        return "Disabled";
    }

    @Override
    public double balance(OfflinePlayer player) {
        return 0.0;
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        return false;
    }

    @Override
    public void deposit(OfflinePlayer player, double amount) {
    }
}
