/*
 * Timestamps audit entries with the current time and hands them to AuditRepository, and reads back
 * the most recent entries for a shop; the repository is required at construction.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.model.AuditEvent;
import cc.garnorel.nrm.store.repo.AuditRepository;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class AuditService {
    private final AuditRepository repo;

    public AuditService(AuditRepository repo) {
        this.repo = Objects.requireNonNull(repo, "repo");
    }

    public void log(UUID actor, String action, String shopId, String details) {
        repo.insert(Instant.now(), actor, action, shopId, details);
    }

    public List<AuditEvent> latestForShop(String shopId, int limit) {
        return repo.latestForShop(shopId, limit);
    }
}
