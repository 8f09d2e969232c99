/*
 * Immutable 3D point with double coordinates, used by the path records.
 */
package cc.garnorel.nrm.model;

public record PathPoint(double x, double y, double z) {
}
