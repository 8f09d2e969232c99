/*
 * Builds a progress snapshot from the wizard session's selected ids. Each checkpoint's stored
 * record is reduced to a hash fingerprint, and checkpointState compares it with a fingerprint
 * saved in session scratch to decide whether the checkpoint is configured, in sync, and which
 * light it shows. Visiting a checkpoint or changing its id rebinds the saved fingerprint, so a
 * checkpoint goes out of sync only when its data changes while the user is elsewhere. build then
 * combines the four checkpoint states into the review state and an overall status. Because build
 * writes and removes scratch entries, calling it changes the session.
 */
package cc.garnorel.nrm.setup.wizard.util;

import cc.garnorel.nrm.model.PricePlan;
import cc.garnorel.nrm.model.PublishTemplate;
import cc.garnorel.nrm.model.RegionSelectionTemplate;
import cc.garnorel.nrm.model.Template;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.store.repo.ListingRepository;
import cc.garnorel.nrm.store.repo.PricePlanRepository;
import cc.garnorel.nrm.store.repo.TemplateRepository;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Derived wizard progress + diagnostics.
 *
 * <p>
 * Progress is session-persistent because it is derived from per-session
 * scratch state, plus a short-lived scratch flag that marks a recent publish.
 * </p>
 */
public final class WizardProgress {
    private WizardProgress() {}

    // =========================================================================
    // Core types
    // =========================================================================

    public enum Step { REGIONS, PUBLISH, FLAGS, PRICES, REVIEW, NONE }

    public enum Checkpoint {
        REGIONS("Regions"),
        PUBLISH("Publish"),
        FLAGS("Flags"),
        PRICES("Prices"),
        REVIEW("Review");

        private final String label;
        Checkpoint(String label) { this.label = label; }
        public String displayName() { return label; }
    }

    public enum Light {
        WHITE,   // not configured
        ORANGE,  // current focus
        YELLOW,  // configured but out of sync / not ready
        GREEN    // validated and aligned to current selections
    }

    public enum Overall {
        MISSING,      // at least one checkpoint is not configured
        STALE,        // all configured, but at least one is out of sync
        IN_PROGRESS,  // looks coherent but not ready for publish
        READY,        // all checkpoint candidates ready
        PUBLISHED     // momentary flash after a successful publish (scratch flag)
    }

    /**
     * updatedAt is the millisecond time the fingerprint was last bound in scratch. It is 0 when
     * the checkpoint is not configured or no timestamp was stored.
     */
    public record CheckpointState(
            boolean configured,
            boolean inSync,
            Light light,
            String reason,
            long updatedAt
    ) {}

    public record Snapshot(
            Overall overall,
            Map<Checkpoint, CheckpointState> checkpoints,
            List<String> issues,
            long updatedAt
    ) {}

    /**
     * Minimal data provider used to build progress snapshots.
     */
    public interface Provider {
        RegionSubTemplateStore regionTemplates();
        TemplateRepository templates();
        PricePlanRepository pricePlans();
        PublishTemplateStore publishTemplates();
        /**
         * build never calls this, so providers may leave the null default.
         */
        default ListingRepository listings() { return null; }
    }

    // =========================================================================
    // Public API
    // =========================================================================

    public static Snapshot build(WizardSession session, Provider provider, Step activeStep) {
        // now is read once and used for both the flash-expiry check and every timestamp in the
        // snapshot.
        long now = System.currentTimeMillis();
        // Without a session or provider, the result is MISSING with an empty checkpoint map and a
        // single issue.
        if (session == null || provider == null) {
            return new Snapshot(Overall.MISSING, Map.of(), List.of("Missing data provider"), now);
        }

        // Publish flash: a scratch timestamp that is dropped once it has passed.
        Long until = session.scratchGet("publish_flash_until", Long.class);
        // The flash entry is removed only when now is strictly past it; at exactly until, it is
        // kept, but the PUBLISHED check below also fails.
        if (until != null && now > until) {
            session.scratchRemove("publish_flash_until");
            until = null;
        }

        Map<Checkpoint, CheckpointState> states = new EnumMap<>(Checkpoint.class);
        List<String> issues = new ArrayList<>();

        Step step = (activeStep == null) ? Step.NONE : activeStep;

        // ---------------------------------------------------------------------
        // Session existence checks (per-checkpoint selected ids)
        // ---------------------------------------------------------------------
        String regionId = session.selectedRegionTemplateId();
        // A null fingerprint means no id or no usable stored record, and checkpointState treats
        // that as not configured.
        String regionFp = fingerprintRegions(provider.regionTemplates(), regionId);
        CheckpointState regionState = checkpointState(session, "regions", regionId, regionFp, step == Step.REGIONS);
        states.put(Checkpoint.REGIONS, regionState);
        if (!regionState.configured()) issues.add("Regions not configured");
        // Out-of-sync issues are added only for configured checkpoints, because unconfigured ones
        // always report inSync as true.
        if (!regionState.inSync() && regionState.configured()) issues.add("Regions out of sync");

        String publishId = session.selectedPublishTemplateId();
        String publishFp = fingerprintPublish(provider.publishTemplates(), publishId);
        // Adds the issue when no publish id is selected or its template is missing any of its four
        // references.
        boolean publishConfigured = publishId != null && publishFp != null;
        CheckpointState publishState = checkpointState(session, "publish", publishId, publishFp, step == Step.PUBLISH);
        states.put(Checkpoint.PUBLISH, publishState);
        if (!publishConfigured) issues.add("Publish template missing");
        if (!publishState.inSync() && publishState.configured()) issues.add("Publish template out of sync");

        String flagId = session.selectedFlagTemplateId();
        String flagFp = fingerprintFlags(provider.templates(), flagId);
        CheckpointState flagState = checkpointState(session, "flags", flagId, flagFp, step == Step.FLAGS);
        states.put(Checkpoint.FLAGS, flagState);
        if (!flagState.configured()) issues.add("Flags not configured");
        if (!flagState.inSync() && flagState.configured()) issues.add("Flags out of sync");

        String priceId = session.selectedPricePlanId();
        String priceFp = fingerprintPrices(provider.pricePlans(), priceId);
        CheckpointState priceState = checkpointState(session, "prices", priceId, priceFp, step == Step.PRICES);
        states.put(Checkpoint.PRICES, priceState);
        if (!priceState.configured()) issues.add("Prices not configured");
        if (!priceState.inSync() && priceState.configured()) issues.add("Prices out of sync");

        // Ready requires all four checkpoints to be both configured and in sync.
        boolean ready = regionState.configured()
                && flagState.configured()
                && priceState.configured()
                && publishState.configured()
                && regionState.inSync()
                && flagState.inSync()
                && priceState.inSync()
                && publishState.inSync();

        // Review is a terminal confirm step. We still show a simple light.
        CheckpointState reviewState = new CheckpointState(
                ready,
                ready,
                ready ? Light.GREEN : Light.YELLOW,
                ready ? "" : "Not ready",
                now
        );
        // On the review step only the light changes to orange; the configured, inSync and reason
        // values stay as computed.
        if (step == Step.REVIEW) {
            // While on review, show it as orange.
            reviewState = new CheckpointState(ready, ready, Light.ORANGE, reviewState.reason(), now);
        }
        states.put(Checkpoint.REVIEW, reviewState);

        Overall overall;
        // An active publish flash outranks missing or stale checkpoints.
        if (until != null && until > now) {
            overall = Overall.PUBLISHED;
        } else if (!(regionState.configured() && flagState.configured() && priceState.configured() && publishState.configured())) {
            overall = Overall.MISSING;
        } else if (!(regionState.inSync() && flagState.inSync() && priceState.inSync() && publishState.inSync())) {
            overall = Overall.STALE;
        } else {
            overall = ready ? Overall.READY : Overall.IN_PROGRESS;
        }

        return new Snapshot(overall, states, issues, now);
    }

    // =========================================================================
    // Checkpoint sync-on-visit
    // =========================================================================

    private static CheckpointState checkpointState(
            WizardSession session,
            String key,
            String id,
            String currentFp,
            boolean active
    ) {
        // Not-configured checkpoints report inSync as true with a zero timestamp, so they add no
        // out-of-sync issue.
        if (id == null || id.isBlank() || currentFp == null) {
            return new CheckpointState(false, true, active ? Light.ORANGE : Light.WHITE, "Not configured", 0L);
        }

        // The scratch keys are derived from key; for example, "prices" gives "fp_prices_id",
        // "fp_prices" and "fp_prices_ts".
        String idKey = "fp_" + key + "_id";
        String fpKey = "fp_" + key;
        String tsKey = "fp_" + key + "_ts";

        String storedId = session.scratchGet(idKey, String.class);
        String storedFp = session.scratchGet(fpKey, String.class);
        Long ts = session.scratchGet(tsKey, Long.class);

        // Sync-on-visit: if user visits the checkpoint, bind to current state.
        if (storedId == null || !storedId.equalsIgnoreCase(id) || storedFp == null || active) {
            session.scratchPut(idKey, id);
            session.scratchPut(fpKey, currentFp);
            session.scratchPut(tsKey, System.currentTimeMillis());
            storedFp = currentFp;
            ts = System.currentTimeMillis();
        }

        // After a rebind this compares the fingerprint with itself and is true. Otherwise it
        // compares against the fingerprint saved at the last visit.
        boolean inSync = Objects.equals(storedFp, currentFp);
        Light light = inSync ? Light.GREEN : Light.YELLOW;
        // The active light replaces green or yellow, but inSync and reason still reflect the
        // comparison.
        if (active) light = Light.ORANGE;
        return new CheckpointState(true, inSync, light, inSync ? "" : "Out of sync", ts == null ? 0L : ts);
    }

    // =========================================================================
    // Fingerprints
    // =========================================================================

    private static String fingerprintRegions(RegionSubTemplateStore store, String id) {
        // Region ids are sorted case-insensitively before hashing, so reordering the same regions
        // keeps the fingerprint unchanged.
        if (store == null || id == null || id.isBlank()) return null;
        RegionSelectionTemplate rt = store.get(id);
        if (rt == null || rt.regionIds() == null) return null;
        List<String> regions = new ArrayList<>(rt.regionIds());
        regions.sort(String.CASE_INSENSITIVE_ORDER);
        return String.valueOf(Objects.hash(id, regions));
    }

    /**
     * Because only these fields are hashed, editing the flag map itself leaves the flags
     * checkpoint in sync.
     */
    private static String fingerprintFlags(TemplateRepository templates, String id) {
        if (templates == null || id == null || id.isBlank()) return null;
        Template t = templates.get(id).orElse(null);
        if (t == null) return null;
        // Covers template metadata only, not the flag map itself.
        return String.valueOf(Objects.hash(t.id(), t.kind(), t.regionPriority(), t.flagGroupId(), t.entityProfileId(), t.hotel(), t.allowOwnerFlagEdits()));
    }

    /**
     * Sorted entry keys and the entries map are both hashed, so adding, removing or changing a
     * per-region entry changes the fingerprint, as do changes to any default.
     */
    private static String fingerprintPrices(PricePlanRepository repo, String id) {
        if (repo == null || id == null || id.isBlank()) return null;
        PricePlan p = repo.get(id).orElse(null);
        if (p == null) return null;

        // Hash entry ids deterministically.
        List<String> keys = new ArrayList<>();
        if (p.entries() != null) keys.addAll(p.entries().keySet());
        keys.sort(String.CASE_INSENSITIVE_ORDER);

        return String.valueOf(Objects.hash(
                p.id(),
                p.regionTemplateId(),
                p.defaultBuyPrice(),
                p.defaultRentPrice(),
                p.defaultRentPeriodSec(),
                p.defaultMode(),
                keys,
                p.entries()
        ));
    }

    /**
     * Returns null, meaning not configured, when any of the four references is null. createdAt is
     * not hashed, so re-applying the same draft keeps the fingerprint.
     */
    private static String fingerprintPublish(PublishTemplateStore store, String id) {
        if (store == null || id == null || id.isBlank()) return null;
        PublishTemplate p = store.get(id);
        if (p == null) return null;
        if (p.worldName() == null
                || p.regionTemplateId() == null
                || p.flagTemplateId() == null
                || p.pricePlanId() == null) {
            return null;
        }
        return String.valueOf(Objects.hash(
                p.id(),
                p.worldName(),
                p.regionTemplateId(),
                p.flagTemplateId(),
                p.pricePlanId()
        ));
    }
}
