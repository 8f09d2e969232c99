/*
 * File reference for a shop, with its format and its creation and update times.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;

public record Snapshot(String shopId, String format, String file, Instant createdAt, Instant updatedAt) {
}
