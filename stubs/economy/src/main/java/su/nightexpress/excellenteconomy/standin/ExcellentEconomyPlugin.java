// Stand-in for ExcellentEconomy (no registry here serves it): the plugin and its API over the shared Balances.
package su.nightexpress.excellenteconomy.standin;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.milkbowl.vault.standin.Balances;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI;

public final class ExcellentEconomyPlugin extends JavaPlugin implements ExcellentEconomyAPI {
    @Override
    public void onEnable() {
        getServer().getServicesManager().register(ExcellentEconomyAPI.class, this, this, ServicePriority.Normal);
    }

    public ExcellentEconomyAPI getAPI() {
        return this;
    }

    @Override
    public boolean canPerformOperations() {
        return isEnabled();
    }

    @Override
    public boolean hasCurrency(String currencyId) {
        return Balances.CURRENCY.equalsIgnoreCase(currencyId);
    }

    @Override
    public CompletableFuture<Double> getBalanceAsync(UUID playerId, String currencyId) {
        return CompletableFuture.completedFuture(hasCurrency(currencyId) ? Balances.get(playerId) : 0.0);
    }

    @Override
    public CompletableFuture<Boolean> withdrawAsync(UUID playerId, String currencyId, double amount) {
        return CompletableFuture.completedFuture(hasCurrency(currencyId) && Balances.withdraw(playerId, amount));
    }

    @Override
    public CompletableFuture<Boolean> depositAsync(UUID playerId, String currencyId, double amount) {
        return CompletableFuture.completedFuture(hasCurrency(currencyId) && Balances.deposit(playerId, amount));
    }
}
