// Stand-in for the CoinsEngine API (no registry here serves it): a currency.
package su.nightexpress.coinsengine.api.currency;

public interface Currency {
    String getId();
}
