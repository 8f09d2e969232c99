/*
 * Immutable auction record keyed by shop ID; its boxed Double and Long fields and highestBidder
 * may be null.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;
import java.util.UUID;

public record Auction(String shopId, AuctionType type, UUID seller, AuctionState state, Instant startsAt,
                      Instant endsAt, Double minBid, Double highestBid, UUID highestBidder,
                      Long ownerConfirmDeadlineSec, Long ownerReturnedSec, Instant updatedAt) {
}
