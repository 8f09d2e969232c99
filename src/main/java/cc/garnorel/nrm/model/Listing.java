/*
 * Immutable listing of a world region for buying, renting or both; the boxed prices, rent period,
 * rent end and owner can be null.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;
import java.util.UUID;

public record Listing(
        String id,
        String world,
        String regionId,
        String shopId,
        ListingMode mode,
        ListingState state,
        Double buyPrice,
        Double rentPrice,
        Long rentPeriodSec,
        String currencyId,
        Long rentEndSec,
        UUID owner,
        String templateId,
        String flagGroupId,
        String entityProfileId,
        boolean hotel,
        int regionPriority,
        Instant createdAt
) {
    /**
     * True only in the LISTED state; ACTIVE and DISABLED listings return false.
     */
    public boolean isAvailable() {
        return this.state == ListingState.LISTED;
    }

    public boolean isActive() {
        return this.state == ListingState.ACTIVE;
    }
}
