/*
 * Immutable audit entry with numeric ID, time, actor UUID, action text, shop and details.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;
import java.util.UUID;

public record AuditEvent(long id, Instant at, UUID actor, String action, String shopId, String details) {
}
