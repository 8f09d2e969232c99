/*
 * Persists each player's setup wizard session as a pretty-printed JSON file named after the
 * player's UUID, and rebuilds the session from that file. load restores the saved selections, the
 * created-template ids and three scratchpad values, then registers a change listener that calls
 * save, so the file follows each change the session reports through onChange. Every file records
 * the random id of the run that wrote it; a file from another run is not restored and is at once
 * overwritten with a fresh, empty session. save writes through a temporary file and a move, and
 * skips the write when the bytes would be unchanged.
 */
package cc.garnorel.nrm.setup.store;

import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.draft.PublishDraft;
import cc.garnorel.nrm.store.repo.Json;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * File-backed UUID-keyed JSON store for in-progress {@link WizardSession}s.
 * Drafts written during a different server run are discarded on load and
 * replaced with a fresh session.
 */
public final class WizardDraftStore {

    /**
     * Generated once when the class loads, so it differs on each server start and marks the drafts
     * written during this run.
     */
    private static final String SERVER_RUN_ID = UUID.randomUUID().toString();

    /**
     * The JSON shape of a draft file: detected maps a group key to its selected names, and
     * createdTemplates maps a kind to template ids.
     */
    public record SavedDraft(String region, String settings, String price, String publish,
                             PublishDraft publishDraft, String publishName, String world,
                             Map<String, Set<String>> detected,
                             Map<String, Set<String>> createdTemplates,
                             String serverRunId) {}

    private final Path directory;
    private final Logger logger;

    public WizardDraftStore(Path directory, Logger logger) {
        this.directory = directory;
        this.logger = logger;
    }

    public WizardSession load(UUID playerId) {
        WizardSession s = new WizardSession(playerId);
        Path file = directory.resolve(playerId + ".json");
        // With no file the session starts empty and only gets its listener below.
        if (Files.exists(file)) {
            try {
                SavedDraft saved = Json.MAPPER.readValue(file.toFile(), SavedDraft.class);
                // A draft from another run, or one with no run id, is discarded: the fresh session
                // is saved over it straight away, replacing the old file.
                if (!SERVER_RUN_ID.equals(saved.serverRunId())) {
                    s.onChange(() -> save(s));
                    save(s);
                    return s;
                }
                s.setSelectedRegionTemplateId(saved.region());
                s.setSelectedFlagTemplateId(saved.settings());
                s.setSelectedPricePlanId(saved.price());
                s.setSelectedPublishTemplateId(saved.publish());
                s.setPublishDraft(saved.publishDraft());
                // Null maps or id sets in the file are skipped rather than failing the load.
                if (saved.createdTemplates() != null) {
                    saved.createdTemplates().forEach((kind, ids) -> {
                        if (ids == null) return;
                        ids.forEach(id -> s.trackCreated(kind, id));
                    });
                }
                s.scratchPut("publish_name", saved.publishName());
                s.scratchPut("detectWorld", saved.world());
                // The detected sets are copied into mutable HashSets; a null set here throws and
                // is caught below, leaving the fields already restored in place.
                Map<String, Set<String>> detected = new HashMap<>();
                if (saved.detected() != null) {
                    saved.detected().forEach((key, ids) -> detected.put(key, new HashSet<>(ids)));
                }
                s.scratchPut("detectSelectedByGroup", detected);
            } catch (IOException | RuntimeException e) {
                logger.warning("Could not load setup draft for " + playerId + ": " + e.getMessage());
            }
        }
        // Registered only after restoring, so the setters above cannot trigger saves of a
        // half-restored session.
        s.onChange(() -> save(s));
        return s;
    }

    /**
     * Synchronized so two saves cannot race on the shared temporary file for the same player.
     */
    public synchronized void save(WizardSession session) {
        Map<String, Set<String>> detected = new TreeMap<>();
        Object raw = session.scratchpad().get("detectSelectedByGroup");
        // Only String group keys with collections of Strings are kept, and TreeMap and TreeSet
        // sort them, so the same selection always serializes to the same bytes: {b=[y, x], a=[z]}
        // becomes {a=[z], b=[x, y]}.
        if (raw instanceof Map<?, ?> groups) groups.forEach((key, value) -> {
            if (key instanceof String group && value instanceof Collection<?> ids) {
                Set<String> names = new TreeSet<>();
                for (Object id : ids) if (id instanceof String name) names.add(name);
                detected.put(group, names);
            }
        });
        SavedDraft current = new SavedDraft(
                session.selectedRegionTemplateId(), session.selectedFlagTemplateId(),
                session.selectedPricePlanId(), session.selectedPublishTemplateId(),
                session.publishDraft(), session.scratchGet("publish_name", String.class),
                session.scratchGet("detectWorld", String.class), detected,
                session.createdTemplates(),
                SERVER_RUN_ID
        );
        Path file = directory.resolve(session.playerId() + ".json");
        Path temp = directory.resolve(session.playerId() + ".tmp");
        try {
            Files.createDirectories(directory);
            byte[] contents = Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(current);
            // Comparing the bytes lets repeated change events skip the disk write when nothing
            // saved has changed.
            if (Files.exists(file) && Arrays.equals(contents, Files.readAllBytes(file))) return;
            Files.write(temp, contents);
            try {
                // The draft is written to a .tmp sibling and then moved over the target, so the
                // target never holds a half-written draft; where the file system cannot move
                // atomically, a plain replacing move is used instead.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException fallback) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Failures are only logged; the session in memory is unaffected.
            logger.warning("Could not save setup draft for " + session.playerId() + ": " + e.getMessage());
        }
    }
}
