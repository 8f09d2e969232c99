/*
 * Links a UUID to a shop with one role and the time it was added.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;
import java.util.UUID;

public record Member(String shopId, UUID uuid, MemberRole role, Instant addedAt) {
}
