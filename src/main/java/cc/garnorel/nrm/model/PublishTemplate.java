/*
 * Links a world and a region template to a flag template and a price plan, each by ID.
 */
package cc.garnorel.nrm.model;

import java.time.Instant;

public record PublishTemplate(
        String id,
        String worldName,
        String regionTemplateId,
        String flagTemplateId,
        String pricePlanId,
        Instant createdAt
) {
}
