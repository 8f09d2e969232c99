// Stand-in for the CoinsEngine API (no registry here serves it): static access to the shared Balances; no CoinsEngine plugin.
package su.nightexpress.coinsengine.api;

import java.util.UUID;

import net.milkbowl.vault.standin.Balances;

import su.nightexpress.coinsengine.api.currency.Currency;

public final class CoinsEngineAPI {
    private static final Currency MONEY = () -> Balances.CURRENCY;

    private CoinsEngineAPI() {
    }

    public static Currency getCurrency(String id) {
        return Balances.CURRENCY.equalsIgnoreCase(id) ? MONEY : null;
    }

    public static double getBalance(UUID player, Currency currency) {
        return Balances.get(player);
    }

    public static boolean addBalance(UUID player, Currency currency, double amount) {
        return Balances.deposit(player, amount);
    }

    public static boolean removeBalance(UUID player, Currency currency, double amount) {
        return Balances.withdraw(player, amount);
    }
}
