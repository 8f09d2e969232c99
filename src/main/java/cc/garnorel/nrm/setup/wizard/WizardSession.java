/*
 * Holds one player's wizard state: the active module, the chosen region, flag, price and publish
 * template ids, a draft per step, a free-form scratchpad, and ids of templates created but not yet
 * kept, grouped by kind. Saving goes through checkpoint, which runs the callback installed with
 * onChange. Most selection setters and tracking methods checkpoint, but the region, flag and price
 * draft setters, scratchRemove and most scratchPut keys do not, so their changes wait for the next
 * checkpoint, such as the router's after a click. Choosing a different region resets the later
 * choices. Choosing a price plan also updates the publish draft and the price editor's scratch
 * key.
 */
package cc.garnorel.nrm.setup.wizard;

import cc.garnorel.nrm.setup.wizard.draft.FlagDraft;
import cc.garnorel.nrm.setup.wizard.draft.PriceDraft;
import cc.garnorel.nrm.setup.wizard.draft.PublishDraft;
import cc.garnorel.nrm.setup.wizard.draft.RegionDraft;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class WizardSession {
    private final UUID playerId;
    private String activeModuleId;
    /**
     * Starts as a no-op, so checkpoint does nothing until onChange installs a callback; a later
     * onChange replaces the previous callback rather than adding to it.
     */
    private Runnable onChange = () -> {
    };

    public void onChange(Runnable callback) {
        this.onChange = callback;
    }

    public void checkpoint() {
        onChange.run();
    }

    private String selectedRegionTemplateId;
    private String selectedFlagTemplateId;
    private String selectedPricePlanId;
    private String selectedPublishTemplateId;

    private RegionDraft regionDraft;
    private FlagDraft flagDraft;
    private PriceDraft priceDraft;
    private PublishDraft publishDraft;

    private final Map<String, Object> scratchpad = new HashMap<>();

    /**
     * Templates created for the currently active draft but not explicitly kept yet.
     */
    private final Map<String, Set<String>> createdTemplates = new HashMap<>();

    /**
     * Returns an immutable snapshot: each id set and the outer map are copied, so callers cannot
     * change the tracked ids and later tracking does not show in it.
     */
    public Map<String, Set<String>> createdTemplates() {
        Map<String, Set<String>> copy = new HashMap<>();
        createdTemplates.forEach((kind, ids) -> copy.put(kind, Set.copyOf(ids)));
        return Map.copyOf(copy);
    }

    public void trackCreated(String kind, String id) {
        // Set semantics make tracking the same id twice a no-op apart from the extra checkpoint.
        createdTemplates.computeIfAbsent(kind, key -> new HashSet<>()).add(id);
        checkpoint();
    }

    public void keepPublished(PublishDraft draft) {
        // The kind names match those used by the router's deletion check; ids that were never
        // tracked are ignored.
        forgetCreated("publish", draft.id());
        forgetCreated("region", draft.regionTemplateId());
        forgetCreated("settings", draft.flagTemplateId());
        forgetCreated("price", draft.pricePlanId());
        checkpoint();
    }

    private void forgetCreated(String kind, String id) {
        Set<String> ids = createdTemplates.get(kind);
        if (ids != null) {
            ids.remove(id);
            // Dropping emptied kinds keeps every stored set non-empty, since trackCreated always
            // adds an id when it creates a set.
            if (ids.isEmpty()) {
                createdTemplates.remove(kind);
            }
        }
    }

    public WizardSession(UUID playerId) {
        this.playerId = playerId;
    }

    public UUID playerId() {
        return playerId;
    }

    public String activeModuleId() {
        return activeModuleId;
    }

    public void setActiveModuleId(String activeModuleId) {
        this.activeModuleId = activeModuleId;
    }

    public String selectedRegionTemplateId() {
        return selectedRegionTemplateId;
    }

    public void setSelectedRegionTemplateId(String selectedRegionTemplateId) {
        this.selectedRegionTemplateId = selectedRegionTemplateId;
        checkpoint();
    }

    /**
     * Starts editing a region from scratch, clearing stale per-region setup choices.
     */
    public void startRegionSetup(String regionId) {
        selectedRegionTemplateId = regionId;
        selectedFlagTemplateId = null;
        selectedPricePlanId = null;
        selectedPublishTemplateId = null;
        regionDraft = null;
        flagDraft = null;
        priceDraft = null;
        publishDraft = null;
        // Keeps only keys starting with "detect", "wizardLastOpenMs" and
        // "regionSubTemplateConfirm", so "publish_name" and "editingPricePlanId" are dropped;
        // createdTemplates and the active module are left as they are.
        scratchpad.keySet().removeIf(key -> !key.startsWith("detect")
                && !key.equals("wizardLastOpenMs")
                && !key.equals("regionSubTemplateConfirm"));
        checkpoint();
    }

    /**
     * Keeps draft choices when the same region remains selected, otherwise starts fresh.
     */
    public void selectRegionForSetup(String regionId) {
        // Matching ignores case, so selecting "Spawn" while "spawn" is selected keeps the drafts
        // and does not checkpoint; any other id, including null, starts fresh.
        if (selectedRegionTemplateId == null || !selectedRegionTemplateId.equalsIgnoreCase(regionId)) {
            startRegionSetup(regionId);
        }
    }

    public String selectedFlagTemplateId() {
        return selectedFlagTemplateId;
    }

    public void setSelectedFlagTemplateId(String selectedFlagTemplateId) {
        this.selectedFlagTemplateId = selectedFlagTemplateId;
        checkpoint();
    }

    public String selectedPricePlanId() {
        return selectedPricePlanId;
    }

    public void selectDefaultPricePlanIfMissing() {
        // Blank counts as missing, so "   " is replaced by "prices_default".
        if (selectedPricePlanId == null || selectedPricePlanId.isBlank()) {
            setSelectedPricePlanId("prices_default");
        }
    }

    public void setSelectedPricePlanId(String selectedPricePlanId) {
        this.selectedPricePlanId = selectedPricePlanId;
        // Keep the price editor pointed at the selected plan.
        if (selectedPricePlanId == null) {
            scratchpad.remove("editingPricePlanId");
        } else {
            scratchpad.put("editingPricePlanId", selectedPricePlanId);
        }
        // The publish draft follows the plan only when no publish template is selected or the
        // draft's id matches the selection, ignoring case; a draft for another template is left
        // unchanged.
        if (publishDraft != null && (selectedPublishTemplateId == null || publishDraft.id().equalsIgnoreCase(selectedPublishTemplateId))) {
            publishDraft = publishDraft.withPricePlan(selectedPricePlanId);
        }
        checkpoint();
    }

    public PublishDraft withSelectedPricePlan(PublishDraft draft) {
        // Leaves the session untouched; with no plan or a blank plan, the same draft is returned.
        return selectedPricePlanId == null || selectedPricePlanId.isBlank()
                ? draft
                : draft.withPricePlan(selectedPricePlanId);
    }

    public String selectedPublishTemplateId() {
        return selectedPublishTemplateId;
    }

    public void setSelectedPublishTemplateId(String selectedPublishTemplateId) {
        this.selectedPublishTemplateId = selectedPublishTemplateId;
        checkpoint();
    }

    public RegionDraft regionDraft() {
        return regionDraft;
    }

    public void setRegionDraft(RegionDraft regionDraft) {
        // The region, flag and price draft setters do not checkpoint, unlike setPublishDraft.
        this.regionDraft = regionDraft;
    }

    public FlagDraft flagDraft() {
        return flagDraft;
    }

    public void setFlagDraft(FlagDraft flagDraft) {
        this.flagDraft = flagDraft;
    }

    public PriceDraft priceDraft() {
        return priceDraft;
    }

    public void setPriceDraft(PriceDraft priceDraft) {
        this.priceDraft = priceDraft;
    }

    public PublishDraft publishDraft() {
        return publishDraft;
    }

    public void setPublishDraft(PublishDraft publishDraft) {
        this.publishDraft = publishDraft;
        checkpoint();
    }

    public Map<String, Object> scratchpad() {
        // Returns the live map; direct edits bypass both checkpoints and the price-editor syncing.
        return scratchpad;
    }

    @SuppressWarnings("unchecked")
    public <T> T scratchGet(String key, Class<T> type) {
        Object v = scratchpad.get(key);
        if (v == null) {
            return null;
        }
        // A wrong type gives null just like a missing key; for example, the Long stored by the
        // router under "wizardLastOpenMs" read as Integer.class returns null.
        if (!type.isInstance(v)) {
            return null;
        }
        return (T) v;
    }

    public void scratchPut(String key, Object value) {
        scratchpad.put(key, value);
        // Only these scratchpad keys trigger a checkpoint.
        if (key.equals("publish_name") || key.equals("detectWorld")) {
            checkpoint();
        }
    }

    public void scratchRemove(String key) {
        scratchpad.remove(key);
    }

    /**
     * Returns whether the wizard has any setup progress.
     */
    public boolean hasSetupProgress() {
        // Any non-null selection or draft counts, even an empty id string.
        if (selectedRegionTemplateId != null
                || selectedFlagTemplateId != null
                || selectedPricePlanId != null
                || selectedPublishTemplateId != null
                || regionDraft != null
                || flagDraft != null
                || priceDraft != null
                || publishDraft != null) {
            return true;
        }
        if (createdTemplates.values().stream().anyMatch(ids -> !ids.isEmpty())) {
            return true;
        }
        String name = scratchGet("publish_name", String.class);
        if (name != null && !name.isBlank()) {
            return true;
        }
        Object detected = scratchpad.get("detectSelectedByGroup");
        if (detected instanceof Map<?, ?> groups) {
            // Only a map whose values include a non-empty collection counts; values of any other
            // type are ignored.
            return groups.values().stream().anyMatch(value -> value instanceof Collection<?> ids && !ids.isEmpty());
        }
        return false;
    }

    public void clear() {
        // Everything except the player id and the onChange callback is reset, followed by a single
        // checkpoint.
        activeModuleId = null;
        selectedRegionTemplateId = null;
        selectedFlagTemplateId = null;
        selectedPricePlanId = null;
        selectedPublishTemplateId = null;
        regionDraft = null;
        flagDraft = null;
        priceDraft = null;
        publishDraft = null;
        scratchpad.clear();
        createdTemplates.clear();
        checkpoint();
    }
}
