/*
 * An ID-keyed list of region IDs with its creation time.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;
import java.util.List;

public record RegionSelectionTemplate(String id, List<String> regionIds, Instant createdAt) {
}
