/*
 * Flag value for one region and flag key under a numeric contract ID.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;

public record RenterFlagOverride(long contractId, String regionId, String flagKey, String value, Instant updatedAt) {
}
