/*
 * Lease of a shop sub-region from an owner to a tenant, with status, price, period and a long
 * expiry; pendingPrice and pendingDays may be null.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;
import java.util.UUID;

public record SubLease(
        long id,
        String shopId,
        String subRegionId,
        SubLeaseStatus status,
        Double pendingPrice,
        Integer pendingDays,
        UUID owner,
        UUID tenant,
        double rentPrice,
        long rentPeriodSec,
        long expiresAt,
        Instant createdAt
) {
}
