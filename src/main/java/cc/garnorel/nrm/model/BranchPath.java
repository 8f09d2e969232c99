/*
 * Path of points for one region, attached at an index and coordinates, with a long update time.
 */
package cc.garnorel.nrm.model;

import java.util.List;

public record BranchPath(String regionId, String world, int attachIndex, double attachX, double attachY, double attachZ,
                         List<PathPoint> points, long updatedAt) {
}
