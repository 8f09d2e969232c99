/*
 * Position and facing (yaw and pitch) in a world for one region, with its update time.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;

public record ShopWaypoint(
        String world,
        String regionId,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        Instant updatedAt
) {
}
