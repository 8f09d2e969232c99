/*
 * Adapts whichever Vault or VaultUnlocked economy service is registered with Bukkit, reaching it
 * only through reflection so neither API is a compile-time dependency. setup takes the first
 * service class, in the preferred order, that loads and has a registered provider. Each money call
 * then tries a fixed list of method signatures in turn, currency-specific forms first when a
 * currency id is given, and stops at the first call that returns a non-null value. Reflective
 * failures are swallowed and treated as no result.
 */
package cc.garnorel.nrm.economy;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class VaultEconomyProvider implements EconomyProvider {
    private final Logger logger;

    /**
     * Two fully qualified service class names in lookup order; preferClassicVault only swaps which
     * one is tried first.
     */
    private final String[] serviceClassNames;
    private Object economy; // vault.Economy or vault2.Economy instance (loosely typed)
    private String serviceLabel;

    public VaultEconomyProvider(Logger logger, boolean preferClassicVault) {
        this.logger = logger;
        this.serviceClassNames = preferClassicVault
                ? new String[] { "net.milkbowl.vault.economy.Economy", "net.milkbowl.vault2.economy.Economy" }
                : new String[] { "net.milkbowl.vault2.economy.Economy", "net.milkbowl.vault.economy.Economy" };
        this.setup();
    }

    /**
     * Can be called again to repeat the lookup. economy and serviceLabel are reset first, so a
     * rerun that finds nothing leaves the provider unavailable.
     */
    public void setup() {
        this.economy = null;
        this.serviceLabel = null;

        for (String className : this.serviceClassNames) {
            Class<?> serviceClass = tryLoadClass(className);
            if (serviceClass == null) continue;

            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(serviceClass);
            // A class that loads but has no registered provider is skipped in favour of the next
            // name.
            if (rsp == null || rsp.getProvider() == null) continue;

            this.economy = rsp.getProvider();
            this.serviceLabel = labelFor(className);
            this.logger.info("[NRM] " + this.serviceLabel + " economy fallback enabled via: " + rsp.getPlugin().getName());
            return;
        }

        this.logger.info("[NRM] Vault economy fallback not found (no Vault/VaultUnlocked Economy service registered).");
    }

    @Override
    public boolean isAvailable() {
        return this.economy != null;
    }

    @Override
    public String name() {
        return this.serviceLabel != null ? this.serviceLabel : "Vault/VaultUnlocked";
    }

    private Class<?> tryLoadClass(String className) {
        try {
            // Loads without running static initializers. ClassNotFoundException means the API is
            // not visible to this class loader, and the name is skipped.
            return Class.forName(className, false, this.getClass().getClassLoader());
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    private String labelFor(String className) {
        // Classifies by package: a name containing .vault2. is labelled VaultUnlocked, anything
        // else Vault.
        return className.contains(".vault2.") ? "VaultUnlocked" : "Vault";
    }

    @Override
    public double balance(OfflinePlayer player) {
        return balance(player, null);
    }

    @Override
    public double balance(OfflinePlayer player, String currencyId) {
        if (this.economy == null || player == null) return 0.0;
        // Null, from no matching signature or a non-numeric result, becomes 0.0.
        Double b = tryInvokeBalance(player, currencyId);
        return b != null ? b.doubleValue() : 0.0;
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        return withdraw(player, amount, null);
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount, String currencyId) {
        if (this.economy == null || player == null) return false;
        if (amount <= 0.0) return true;

        Object resp = tryInvokeWithdraw(player, amount, currencyId);
        Boolean ok = readTransactionSuccess(resp);
        // When the response exposes a Boolean transactionSuccess, that value decides. Otherwise
        // any non-null response counts as success and null as failure.
        return ok != null ? ok.booleanValue() : resp != null;
    }

    @Override
    public void deposit(OfflinePlayer player, double amount) {
        deposit(player, amount, null);
    }

    @Override
    public void deposit(OfflinePlayer player, double amount, String currencyId) {
        if (this.economy == null || player == null) return;
        if (amount <= 0.0) return;

        // Best-effort: the deposit response is ignored and reflective errors are swallowed.
        tryInvokeDeposit(player, amount, currencyId);
    }

    /**
     * Tries signatures from most to least specific and returns the first numeric result;
     * currency-qualified forms come first only when currencyId is non-blank. A signature the
     * service lacks makes invokeDouble return null, so the next one is tried.
     */
    private Double tryInvokeBalance(OfflinePlayer player, String currencyId) {
        UUID uuid = player.getUniqueId();

        if (currencyId != null && !currencyId.isBlank()) {
            // (OfflinePlayer, String)
            Double v = invokeDouble("getBalance", new Class<?>[] { OfflinePlayer.class, String.class }, new Object[] { player, currencyId });
            if (v != null) return v;
            // (UUID, String)
            v = invokeDouble("getBalance", new Class<?>[] { UUID.class, String.class }, new Object[] { uuid, currencyId });
            if (v != null) return v;
            // (UUID, String, String)
            v = invokeDouble("getBalance", new Class<?>[] { UUID.class, String.class, String.class }, new Object[] { uuid, null, currencyId });
            if (v != null) return v;
        }

        // (OfflinePlayer)
        Double v = invokeDouble("getBalance", new Class<?>[] { OfflinePlayer.class }, new Object[] { player });
        if (v != null) return v;

        // (UUID)
        v = invokeDouble("getBalance", new Class<?>[] { UUID.class }, new Object[] { uuid });
        if (v != null) return v;

        // (UUID, String)
        v = invokeDouble("getBalance", new Class<?>[] { UUID.class, String.class }, new Object[] { uuid, null });
        if (v != null) return v;

        // (UUID, String, String)
        return invokeDouble("getBalance", new Class<?>[] { UUID.class, String.class, String.class }, new Object[] { uuid, null, null });
    }

    /**
     * Mirrors tryInvokeBalance for withdrawals. OfflinePlayer forms take the raw double, and UUID
     * forms take the amount as BigDecimal. BigDecimal.valueOf uses the double's canonical string,
     * so 0.1 becomes exactly 0.1 rather than its binary expansion.
     */
    private Object tryInvokeWithdraw(OfflinePlayer player, double amount, String currencyId) {
        UUID uuid = player.getUniqueId();
        java.math.BigDecimal bd = java.math.BigDecimal.valueOf(amount);

        if (currencyId != null && !currencyId.isBlank()) {
            // withdrawPlayer(OfflinePlayer, double, String)
            Object resp = invokeObj("withdrawPlayer", new Class<?>[] { OfflinePlayer.class, double.class, String.class }, new Object[] { player, amount, currencyId });
            if (resp != null) return resp;

            // UUID + BigDecimal (+ String)
            resp = invokeObj("withdrawPlayer", new Class<?>[] { UUID.class, java.math.BigDecimal.class, String.class }, new Object[] { uuid, bd, currencyId });
            if (resp != null) return resp;

            resp = invokeObj("withdrawPlayer", new Class<?>[] { UUID.class, java.math.BigDecimal.class, String.class, String.class }, new Object[] { uuid, bd, null, currencyId });
            if (resp != null) return resp;
        }

        // withdrawPlayer(OfflinePlayer, double)
        Object resp = invokeObj("withdrawPlayer", new Class<?>[] { OfflinePlayer.class, double.class }, new Object[] { player, amount });
        if (resp != null) return resp;

        // UUID + BigDecimal (+ String)
        resp = invokeObj("withdrawPlayer", new Class<?>[] { UUID.class, java.math.BigDecimal.class }, new Object[] { uuid, bd });
        if (resp != null) return resp;

        resp = invokeObj("withdrawPlayer", new Class<?>[] { UUID.class, java.math.BigDecimal.class, String.class }, new Object[] { uuid, bd, null });
        if (resp != null) return resp;

        resp = invokeObj("withdrawPlayer", new Class<?>[] { UUID.class, java.math.BigDecimal.class, String.class, String.class }, new Object[] { uuid, bd, null, null });
        return resp;
    }

    /**
     * Same signature order and argument forms as tryInvokeWithdraw, using depositPlayer.
     */
    private Object tryInvokeDeposit(OfflinePlayer player, double amount, String currencyId) {
        UUID uuid = player.getUniqueId();
        java.math.BigDecimal bd = java.math.BigDecimal.valueOf(amount);

        if (currencyId != null && !currencyId.isBlank()) {
            Object resp = invokeObj("depositPlayer", new Class<?>[] { OfflinePlayer.class, double.class, String.class }, new Object[] { player, amount, currencyId });
            if (resp != null) return resp;

            resp = invokeObj("depositPlayer", new Class<?>[] { UUID.class, java.math.BigDecimal.class, String.class }, new Object[] { uuid, bd, currencyId });
            if (resp != null) return resp;

            resp = invokeObj("depositPlayer", new Class<?>[] { UUID.class, java.math.BigDecimal.class, String.class, String.class }, new Object[] { uuid, bd, null, currencyId });
            if (resp != null) return resp;
        }

        Object resp = invokeObj("depositPlayer", new Class<?>[] { OfflinePlayer.class, double.class }, new Object[] { player, amount });
        if (resp != null) return resp;

        resp = invokeObj("depositPlayer", new Class<?>[] { UUID.class, java.math.BigDecimal.class }, new Object[] { uuid, bd });
        if (resp != null) return resp;

        resp = invokeObj("depositPlayer", new Class<?>[] { UUID.class, java.math.BigDecimal.class, String.class }, new Object[] { uuid, bd, null });
        if (resp != null) return resp;

        resp = invokeObj("depositPlayer", new Class<?>[] { UUID.class, java.math.BigDecimal.class, String.class, String.class }, new Object[] { uuid, bd, null, null });
        return resp;
    }

    /**
     * Looks up a public method by exact parameter types on the service's runtime class. Any
     * exception, including a missing method, or a non-Number result yields null.
     */
    private Double invokeDouble(String method, Class<?>[] sig, Object[] args) {
        try {
            Method m = this.economy.getClass().getMethod(method, sig);
            Object out = m.invoke(this.economy, args);
            if (!(out instanceof Number n)) return null;
            return n.doubleValue();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private Object invokeObj(String method, Class<?>[] sig, Object[] args) {
        try {
            Method m = this.economy.getClass().getMethod(method, sig);
            // Returns null both for a missing method and for a call whose result is null, so
            // callers move on to the next signature in either case.
            return m.invoke(this.economy, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads a no-argument transactionSuccess method on the response. Null means the response was
     * null, had no such method, or returned a non-Boolean.
     */
    private Boolean readTransactionSuccess(Object response) {
        if (response == null) return null;
        try {
            Method m = response.getClass().getMethod("transactionSuccess");
            Object val = m.invoke(response);
            return val instanceof Boolean b ? b : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
