/*
 * Adapts CoinsEngine's static balance API to EconomyProvider by mapping each call to a Currency. A
 * non-blank id picks that currency; a blank, null or unknown id falls back to the default
 * currency. The default is looked up by id at construction and cached, and while that lookup keeps
 * returning null, isAvailable and resolveCurrency retry it. Every balance, withdraw and deposit
 * path calls isAvailable first, so an unresolvable default id disables all operations, even ones
 * naming a valid currency. Failures show up as 0.0, false or a silent return.
 */
package cc.garnorel.nrm.economy;

import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import su.nightexpress.coinsengine.api.CoinsEngineAPI;
import su.nightexpress.coinsengine.api.currency.Currency;

public final class CoinsEngineEconomyProvider implements EconomyProvider {
    private final Logger logger;
    private final String defaultCurrencyId;
    /**
     * Null until a lookup by defaultCurrencyId succeeds; it is only refreshed while still null, so
     * once set it is kept.
     */
    private Currency defaultCurrency;

    public CoinsEngineEconomyProvider(Logger logger, String defaultCurrencyId) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.defaultCurrencyId = Objects.requireNonNull(defaultCurrencyId, "defaultCurrencyId");
        refreshDefaultCurrency();
    }

    private void refreshDefaultCurrency() {
        defaultCurrency = CoinsEngineAPI.getCurrency(defaultCurrencyId);
        // While the currency stays missing, each isAvailable call retries the lookup and logs this
        // warning again.
        if (defaultCurrency == null) {
            logger.warning("CoinsEngine currency not found: " + defaultCurrencyId + " (check CoinsEngine currency id)");
        } else {
            logger.fine("CoinsEngine economy ready. Currency=" + defaultCurrency.getId());
        }
    }

    private Currency resolveCurrency(String currencyId) {
        if (currencyId != null && !currencyId.isBlank()) {
            Currency c = CoinsEngineAPI.getCurrency(currencyId);
            if (c != null) return c;
            // An unknown explicit id does not fail the call: withdraw(p, 5, "gems") with no such
            // currency acts on the default currency instead.
            logger.warning("CoinsEngine currency not found: " + currencyId + ". Falling back to " + defaultCurrencyId + ".");
        }
        if (defaultCurrency == null) refreshDefaultCurrency();
        return defaultCurrency;
    }

    @Override
    public boolean isAvailable() {
        if (Bukkit.getPluginManager().getPlugin("CoinsEngine") == null) return false;
        if (defaultCurrency == null) refreshDefaultCurrency();
        return defaultCurrency != null;
    }

    @Override
    public String name() {
        return "CoinsEngine";
    }

    @Override
    public double balance(OfflinePlayer player) {
        return balance(player, null);
    }

    @Override
    public double balance(OfflinePlayer player, String currencyId) {
        if (player == null) return 0.0;
        if (!isAvailable()) return 0.0;
        Currency c = resolveCurrency(currencyId);
        if (c == null) return 0.0;
        return CoinsEngineAPI.getBalance(player.getUniqueId(), c);
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        return withdraw(player, amount, null);
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount, String currencyId) {
        if (player == null) return false;
        if (!isAvailable()) return false;
        // Non-positive amounts succeed without touching the balance, so withdraw(p, -5) returns
        // true.
        if (amount <= 0.0) return true;

        Currency c = resolveCurrency(currencyId);
        if (c == null) return false;

        // Small tolerance for floating-point rounding of the balance
        double bal = balance(player, c.getId());
        // Example: a balance of 9.9999999995 and an amount of 10 gives 10.0000000005, which is not
        // below 10, so the withdrawal proceeds.
        if (bal + 0.000000001 < amount) return false;

        CoinsEngineAPI.removeBalance(player.getUniqueId(), c, amount);
        return true;
    }

    @Override
    public void deposit(OfflinePlayer player, double amount) {
        deposit(player, amount, null);
    }

    @Override
    public void deposit(OfflinePlayer player, double amount, String currencyId) {
        if (player == null) return;
        if (!isAvailable()) return;
        // A null player, an unavailable economy or a non-positive amount returns silently, and the
        // void signature gives the caller no failure signal.
        if (amount <= 0.0) return;

        Currency c = resolveCurrency(currencyId);
        if (c == null) return;

        CoinsEngineAPI.addBalance(player.getUniqueId(), c, amount);
    }
}
