/*
 * Region template settings: priority, flag group, entity profile, the hotel flag and whether
 * owners may edit flags.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;

public record Template(
        String id,
        String kind,
        int regionPriority,
        String flagGroupId,
        String entityProfileId,
        boolean hotel,
        boolean allowOwnerFlagEdits,
        Instant createdAt
) {
}
