// Stand-in for Vault, ExcellentEconomy and CoinsEngine (no registry here serves them): the one in-memory account store.
package net.milkbowl.vault.standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** One currency, "money"; every account starts at 0 and never goes below it. */
public final class Balances {
    public static final String CURRENCY = "money";

    private static final Map<UUID, Double> ACCOUNTS = new ConcurrentHashMap<>();

    private Balances() {
    }

    public static double get(UUID player) {
        return ACCOUNTS.getOrDefault(player, 0.0);
    }

    public static synchronized boolean deposit(UUID player, double amount) {
        if (!(amount >= 0)) return false;
        ACCOUNTS.merge(player, amount, Double::sum);
        return true;
    }

    /** Fails, leaving the balance as it is, when the amount is negative or more than the balance. */
    public static synchronized boolean withdraw(UUID player, double amount) {
        double balance = get(player);
        if (!(amount >= 0) || amount > balance) return false;
        ACCOUNTS.put(player, balance - amount);
        return true;
    }

    static void clear() {
        ACCOUNTS.clear();
    }
}
