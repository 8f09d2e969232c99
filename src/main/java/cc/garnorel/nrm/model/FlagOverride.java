/*
 * Per-listing flag value for one region and flag key, with its update time.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;

public record FlagOverride(String listingId, String regionId, String flagKey, String value, Instant updatedAt) {
}
