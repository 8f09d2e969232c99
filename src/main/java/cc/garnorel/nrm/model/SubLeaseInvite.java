/*
 * Offer to lease a sub-region to a tenant at a price for a whole number of days, expiring at a
 * long time value.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;
import java.util.UUID;

public record SubLeaseInvite(
        long id,
        String shopId,
        String subRegionId,
        UUID owner,
        UUID tenant,
        double rentPrice,
        int rentDays,
        long expiresAt,
        Instant createdAt
) {
}
