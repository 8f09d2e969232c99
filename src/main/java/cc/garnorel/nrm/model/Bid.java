/*
 * Immutable bid: a bidder UUID, an amount on a shop, and its creation time.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;
import java.util.UUID;

public record Bid(String shopId, UUID bidder, double amount, Instant createdAt) {
}
