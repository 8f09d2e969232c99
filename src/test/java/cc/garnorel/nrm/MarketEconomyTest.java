/*
 * Starts a new server for each economy.provider value, publishes one 100 BUY shop and has Bob buy
 * it from a balance of 500. The boot output must name the chosen economy. With NONE the purchase
 * fails and the balance stays the same.
 */
package cc.garnorel.nrm;

import org.junit.jupiter.api.Test;

import java.util.List;

import static cc.garnorel.nrm.NrmServer.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** economy.provider picks the economy that moves the money of /market (EXCELLENTECONOMY is in MarketCommandsTest). */
class MarketEconomyTest {

    @Test
    void theChosenEconomyProviderMovesTheMoney() throws Exception {
        for (String provider : List.of("VAULT", "AUTO", "NONE")) {
            try (NrmServer e = NrmServer.full("economy:", "  provider: " + provider)) {
                e.run("join Alice op", "select Alice 0 60 0 10 70 10", "Alice: /rg define shop1",
                        "Alice: /nrm publish world shop1 s1 shop_default BUY 100 - -", "join Bob", "money Bob 500");
                // AUTO resolves to ExcellentEconomy on this server. NONE is reported as Disabled.
                String name = switch (provider) { case "VAULT" -> "Vault"; case "AUTO" -> "ExcellentEconomy"; default -> "Disabled"; };
                assertTrue(has(e.output(), "Economy   : " + name + " (money)"), provider);
                boolean moves = !provider.equals("NONE");
                // A successful purchase takes 100, leaving 400. With NONE it fails as
                // INSUFFICIENT_FUNDS and the 500 stays.
                assertTrue(has(e.run("Bob: /market buy s1"), moves ? "Bob <- Buy: OK" : "Bob <- Buy: INSUFFICIENT_FUNDS"), provider);
                assertTrue(has(e.run("money Bob"), moves ? "money Bob = 400.0" : "money Bob = 500.0"), provider);
            }
        }
    }
}
