/*
 * Ordered list of points for one world, with a long update time.
 */
package cc.garnorel.nrm.model;

import java.util.List;

public record HighwayPath(String world, List<PathPoint> points, long updatedAt) {
}
