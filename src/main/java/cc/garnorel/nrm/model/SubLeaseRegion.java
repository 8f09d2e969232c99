/*
 * Named sub-region of a shop, mapped to a region ID and a world.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;

public record SubLeaseRegion(String shopId, String name, String regionId, String world, Instant createdAt) {
}
