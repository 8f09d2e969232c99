/*
 * Defines the balance, withdraw and deposit operations an economy back end implements, plus an
 * availability check and a display name. The currency-aware overloads fall back to the
 * single-currency ones unless an implementation overrides them.
 */
package cc.garnorel.nrm.economy;

import org.bukkit.OfflinePlayer;

public interface EconomyProvider {
    boolean isAvailable();

    String name();

    double balance(OfflinePlayer player);

    boolean withdraw(OfflinePlayer player, double amount);

    void deposit(OfflinePlayer player, double amount);

    default double balance(OfflinePlayer player, String currencyId) {
        return this.balance(player);
    }

    default boolean withdraw(OfflinePlayer player, double amount, String currencyId) {
        return this.withdraw(player, amount);
    }

    default void deposit(OfflinePlayer player, double amount, String currencyId) {
        this.deposit(player, amount);
    }
}
