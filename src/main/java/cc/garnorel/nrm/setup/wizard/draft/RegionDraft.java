/*
 * Immutable pair of a region draft id and the name of its world.
 */
package cc.garnorel.nrm.setup.wizard.draft;

public record RegionDraft(String id, String worldName) {}
