/*
 * Records that a region was claimed under a template and price plan, with its mode, prices and
 * claim time.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;

public record RegionClaim(
        String regionId,
        String templateId,
        String pricePlanId,
        ListingMode mode,
        Double buyPrice,
        Double rentPrice,
        Long rentPeriodSec,
        Instant claimedAt
) {
}
