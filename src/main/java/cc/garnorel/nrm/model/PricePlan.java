/*
 * Pricing defaults for a region template, plus PriceEntry overrides keyed by string in the entries
 * map.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;
import java.util.Map;

public record PricePlan(
        String id,
        String regionTemplateId,
        Double defaultBuyPrice,
        Double defaultRentPrice,
        Long defaultRentPeriodSec,
        ListingMode defaultMode,
        Map<String, PriceEntry> entries,
        Instant createdAt
) {
    /**
     * One override's prices, rent period and mode; each boxed field may be null.
     */
    public record PriceEntry(Double buyPrice, Double rentPrice, Long rentPeriodSec, ListingMode mode) {
    }
}
