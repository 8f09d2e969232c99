// Stand-in for the ExcellentEconomy API (no registry here serves it): balances and operations per currency.
package su.nightexpress.excellenteconomy.api;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface ExcellentEconomyAPI {
    boolean canPerformOperations();

    boolean hasCurrency(String currencyId);

    CompletableFuture<Double> getBalanceAsync(UUID playerId, String currencyId);

    CompletableFuture<Boolean> withdrawAsync(UUID playerId, String currencyId, double amount);

    CompletableFuture<Boolean> depositAsync(UUID playerId, String currencyId, double amount);
}
