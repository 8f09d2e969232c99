/*
 * Bridges to the ExcellentEconomy plugin entirely through reflection, so this class loads without
 * that plugin present. The constructor resolves the API object and its methods, then checks that
 * the configured default currency exists. isAvailable lazily re-runs whichever of those steps
 * earlier failed. Balance, withdraw and deposit calls resolve a currency, invoke the API's async
 * methods and block up to five seconds for each result through await. A withdrawal that times out
 * but later succeeds is followed by a compensating deposit.
 */
package cc.garnorel.nrm.economy;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class ExcellentEconomyEconomyProvider implements EconomyProvider {
    private static final String PLUGIN_NAME = "ExcellentEconomy";
    private static final String API_CLASS_NAME = "su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI";

    private final Logger logger;
    private final String defaultCurrencyId;

    /**
     * Null until a lookup succeeds; isAvailable retries initializeApi while it stays null.
     */
    private Object api;
    private Method canPerformOperations;
    private Method hasCurrency;
    private Method getBalanceAsync;
    private Method withdrawAsync;
    private Method depositAsync;
    /**
     * Holds defaultCurrencyId only after the API confirms that currency exists, otherwise null,
     * which makes isAvailable return false.
     */
    private String defaultCurrency;

    public ExcellentEconomyEconomyProvider(Logger logger, String defaultCurrencyId) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.defaultCurrencyId = Objects.requireNonNull(defaultCurrencyId, "defaultCurrencyId");
        this.initializeApi();
        this.refreshDefaultCurrency();
    }

    private void initializeApi() {
        // Clears earlier state, so a failure partway through leaves no handles from a prior
        // attempt.
        this.api = null;
        this.canPerformOperations = null;
        this.hasCurrency = null;
        this.getBalanceAsync = null;
        this.withdrawAsync = null;
        this.depositAsync = null;

        try {
            Plugin excellentEconomy = Bukkit.getPluginManager().getPlugin(PLUGIN_NAME);
            // Loads through ExcellentEconomy's own class loader when the plugin is present;
            // otherwise this plugin's loader is tried.
            ClassLoader loader = excellentEconomy == null
                    ? this.getClass().getClassLoader()
                    : excellentEconomy.getClass().getClassLoader();
            Class<?> apiClass = Class.forName(API_CLASS_NAME, true, loader);
            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(apiClass);
            this.api = rsp == null ? null : rsp.getProvider();
            // When no service is registered, falls back to a getAPI method on the plugin object.
            if (this.api == null && excellentEconomy != null) {
                this.api = excellentEconomy.getClass().getMethod("getAPI").invoke(excellentEconomy);
            }

            // Method handles are looked up on the API class even if api stays null. Callers reach
            // them only after checking that api is non-null.
            this.canPerformOperations = apiClass.getMethod("canPerformOperations");
            this.hasCurrency = apiClass.getMethod("hasCurrency", String.class);
            this.getBalanceAsync = apiClass.getMethod("getBalanceAsync", UUID.class, String.class);
            this.withdrawAsync = apiClass.getMethod("withdrawAsync", UUID.class, String.class, double.class);
            this.depositAsync = apiClass.getMethod("depositAsync", UUID.class, String.class, double.class);
        } catch (Throwable ex) {
            this.logger.fine("ExcellentEconomy API is not available: " + ex.getClass().getSimpleName() + " - "
                    + ex.getMessage());
        }
    }

    private void refreshDefaultCurrency() {
        this.defaultCurrency = this.hasExcellentCurrency(this.defaultCurrencyId) ? this.defaultCurrencyId : null;
        if (this.defaultCurrency == null) {
            this.logger.warning("ExcellentEconomy currency not found: " + this.defaultCurrencyId
                    + " (check ExcellentEconomy currency id)");
        } else {
            this.logger.fine("ExcellentEconomy economy ready. Currency=" + this.defaultCurrency);
        }
    }

    /**
     * Null or blank ids map to the default currency, and an unknown id logs a warning and also
     * falls back to it. Returns null when the default itself cannot be confirmed, and callers
     * treat that as a failed operation.
     */
    private String resolveCurrency(String currencyId) {
        if (currencyId == null || currencyId.isBlank()) {
            if (this.defaultCurrency == null) {
                this.refreshDefaultCurrency();
            }
            return this.defaultCurrency;
        }

        if (this.hasExcellentCurrency(currencyId)) {
            return currencyId;
        }

        this.logger.warning("ExcellentEconomy currency not found: " + currencyId + ". Falling back to "
                + this.defaultCurrencyId + ".");
        if (this.defaultCurrency == null) {
            this.refreshDefaultCurrency();
        }
        return this.defaultCurrency;
    }

    private boolean hasExcellentCurrency(String currencyId) {
        if (this.api == null || this.hasCurrency == null || currencyId == null || currencyId.isBlank()) {
            return false;
        }

        try {
            Object out = this.hasCurrency.invoke(this.api, currencyId);
            // Only a Boolean true counts; any other result means the currency is treated as not
            // found.
            return out instanceof Boolean b && b;
        } catch (Throwable ex) {
            this.logger.warning("ExcellentEconomy currency lookup failed for " + currencyId + ": " + ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean isAvailable() {
        // Checked on every call, so a disabled plugin makes the provider unavailable even with a
        // cached API object.
        if (!Bukkit.getPluginManager().isPluginEnabled(PLUGIN_NAME)) {
            return false;
        }
        if (this.api == null) {
            this.initializeApi();
        }
        if (this.api == null) {
            return false;
        }
        if (!this.canPerformOperations()) {
            return false;
        }
        if (this.defaultCurrency == null) {
            this.refreshDefaultCurrency();
        }
        return this.defaultCurrency != null;
    }

    @Override
    public String name() {
        return "ExcellentEconomy";
    }

    @Override
    public double balance(OfflinePlayer player) {
        return this.balance(player, null);
    }

    @Override
    public double balance(OfflinePlayer player, String currencyId) {
        if (player == null || !this.isAvailable()) {
            return 0;
        }

        String currency = this.resolveCurrency(currencyId);
        if (currency == null) {
            return 0;
        }

        try {
            Object out = this.await(this.getBalanceAsync.invoke(this.api, player.getUniqueId(), currency));
            // A non-numeric result becomes 0, the same value returned on any failure, so callers
            // can't tell a zero balance from a failed lookup.
            return out instanceof Number n ? n.doubleValue() : 0.0D;
        } catch (Throwable ex) {
            this.logger.warning("ExcellentEconomy balance lookup failed: " + ex.getMessage());
            return 0;
        }
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        return this.withdraw(player, amount, null);
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount, String currencyId) {
        if (player == null || !this.isAvailable()) {
            return false;
        }
        // A non-positive amount succeeds without touching the API.
        if (amount <= 0.0D) {
            return true;
        }

        String currency = this.resolveCurrency(currencyId);
        if (currency == null) {
            return false;
        }
        // The epsilon absorbs rounding: a balance of 9.9999999995 against an amount of 10 gives
        // 10.0000000005, which passes.
        if (this.balance(player, currency) + 0.000000001D < amount) {
            return false;
        }

        return this.runOperation(this.withdrawAsync, player.getUniqueId(), currency, amount, "withdraw");
    }

    @Override
    public void deposit(OfflinePlayer player, double amount) {
        this.deposit(player, amount, null);
    }

    @Override
    public void deposit(OfflinePlayer player, double amount, String currencyId) {
        if (player == null || !this.isAvailable()) {
            return;
        }
        if (amount <= 0.0D) {
            return;
        }

        String currency = this.resolveCurrency(currencyId);
        if (currency == null) {
            return;
        }

        this.runOperation(this.depositAsync, player.getUniqueId(), currency, amount, "deposit");
    }

    /**
     * Invokes an async operation and blocks for its outcome. pending is declared outside the try
     * so the catch can still reach the future after a timeout.
     */
    private boolean runOperation(Method method, UUID playerId, String currencyId, double amount, String action) {
        Object pending = null;
        try {
            pending = method.invoke(this.api, playerId, currencyId, amount);
            Object result = this.await(pending);
            return this.operationSucceeded(result);
        } catch (Throwable ex) {
            // Only timeouts on withdrawals get this hook; other failures and deposit timeouts are
            // only logged.
            if (ex instanceof TimeoutException && method == this.withdrawAsync
                    && pending instanceof CompletableFuture<?> future) {
                // A withdrawal reported as failed is paid back if it still completes later.
                future.thenAccept(late -> {
                    if (this.operationSucceeded(late)) {
                        // The reversal goes through runOperation, so it also waits up to five
                        // seconds and logs its own failure.
                        this.runOperation(this.depositAsync, playerId, currencyId, amount, "withdraw reversal");
                    }
                });
            }
            this.logger.warning("ExcellentEconomy " + action + " failed: " + ex.getMessage());
            return false;
        }
    }

    private boolean canPerformOperations() {
        if (this.canPerformOperations == null) {
            return false;
        }
        try {
            Object out = this.canPerformOperations.invoke(this.api);
            // A non-Boolean result is read as permission to proceed; only Boolean false blocks
            // operations.
            return !(out instanceof Boolean b) || b;
        } catch (Throwable ex) {
            this.logger.warning("ExcellentEconomy operation check failed: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Blocks the calling thread for up to five seconds, and a timeout throws TimeoutException. A
     * value that is not a future passes through unchanged.
     */
    private Object await(Object out) throws Exception {
        if (out instanceof CompletableFuture<?> future) {
            return future.get(5L, TimeUnit.SECONDS);
        }
        return out;
    }

    /**
     * Success means a Boolean true, an enum constant named SUCCESS in any case, or any object
     * whose string form equals SUCCESS ignoring case. Null and everything else count as failure.
     */
    private boolean operationSucceeded(Object result) {
        if (result instanceof Boolean b) {
            return b;
        }
        if (result instanceof Enum<?> e) {
            return "SUCCESS".equalsIgnoreCase(e.name());
        }
        return result != null && "SUCCESS".equalsIgnoreCase(String.valueOf(result));
    }
}
