/*
 * Immutable marker at integer x, y, z in a world, linked to a listing ID.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;

public record Marker(String id, String listingId, String world, int x, int y, int z, String type, Instant createdAt) {
}
