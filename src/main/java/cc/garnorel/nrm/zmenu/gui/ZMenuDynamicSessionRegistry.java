/*
 * Keeps short-lived, per-player records of which inventory slot maps to which action, so a later
 * click can be checked against what was actually rendered. A caller opens a session for a player
 * and menu kind and receives a snapshot carrying a random session id. It binds slots under that
 * id, then resolves each click by id, kind, slot and expected action. A player holds at most one
 * session per menu kind, and every lookup compares the clock's instant with the session's expiry,
 * clearing lapsed sessions as they are met; purgeExpired sweeps the rest. Every public method is
 * synchronized on the registry, so the plain HashMaps inside each player entry are only reached
 * under that lock.
 */
package cc.garnorel.nrm.zmenu.gui;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory, per-player dynamic-slot session registry.
 *
 * <p>The registry contains no Bukkit or zMenu imports.
 */
public final class ZMenuDynamicSessionRegistry {

    /**
     * Lifetime used by the no-argument constructor; expiry is fixed when a session opens and
     * nothing in the registry extends it.
     */
    public static final Duration DEFAULT_TTL = Duration.ofMinutes(10);

    /**
     * Source of every "now" used for creation and expiry checks; a fixed or offset Clock makes
     * expiry deterministic.
     */
    private final Clock clock;
    private final Duration ttl;
    /**
     * An entry is dropped as soon as its last session is cleared or purged, so any player present
     * here has at least one session.
     */
    private final Map<UUID, PlayerSessions> sessions = new ConcurrentHashMap<>();

    public ZMenuDynamicSessionRegistry() {
        this(Clock.systemUTC(), DEFAULT_TTL);
    }

    public ZMenuDynamicSessionRegistry(Clock clock, Duration ttl) {
        this.clock = Objects.requireNonNull(clock, "clock");
        this.ttl = Objects.requireNonNull(ttl, "ttl");
        // A zero TTL is rejected because expired() treats expiresAt equal to now as expired, so
        // such a session would be dead at creation.
        if (ttl.isNegative() || ttl.isZero()) throw new IllegalArgumentException("ttl must be positive");
    }

    /** Opens a fresh, empty session for one player/menu-kind pair, replacing the previous one. */
    public synchronized MenuSession open(UUID playerId, MenuKind menuKind, String viewId, int page) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(menuKind, "menuKind");
        // A fresh random id per open means ids from a replaced session no longer match, so clicks
        // on the older inventory resolve to nothing.
        String id = UUID.randomUUID().toString();
        Instant now = clock.instant();
        // The stored session keeps its own mutable bindings map, which bind later fills.
        MenuSession session = new MenuSession(id, menuKind, clean(viewId), page,
                now, now.plus(ttl), new HashMap<>());
        // compute creates the player's entry on first open and overwrites only this kind, leaving
        // the player's sessions of other kinds in place.
        sessions.compute(playerId, (ignored, existing) -> {
            PlayerSessions playerSessions = existing == null ? new PlayerSessions() : existing;
            playerSessions.byKind.put(menuKind, session);
            return playerSessions;
        });
        // The snapshot holds its own copy of the bindings, so caller changes don't reach the
        // stored session and later binds don't appear in it.
        return session.snapshot();
    }

    /** Binds a slot in the player's active session with the given id. */
    public synchronized boolean bind(UUID playerId, String sessionId, int slot, Binding binding) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(binding, "binding");
        // Only slots 0 to 53 are accepted, the 54 slots of a six-row chest inventory.
        if (!validSlot(slot)) return false;

        // The id is matched across all of the player's kinds; no kind check is made here.
        MenuSession session = findMutable(playerId, sessionId).orElse(null);
        if (session == null) return false;
        // An expired session is removed under its own kind, and the bind fails.
        if (session.expired(clock.instant())) {
            clear(playerId, session.menuKind());
            return false;
        }
        // Binding the same slot twice keeps only the later binding.
        session.bindings().put(slot, binding);
        return true;
    }

    /**
     * Resolves a click to exactly one stored binding. A valid zMenu session id for another kind, a
     * stale id, an expired session, a missing slot, or the wrong action kind all fail closed.
     */
    public synchronized Optional<ResolvedBinding> resolve(UUID playerId,
                                                          MenuKind menuKind,
                                                          String sessionId,
                                                          int slot,
                                                          ActionKind expectedAction) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(menuKind, "menuKind");
        Objects.requireNonNull(expectedAction, "expectedAction");
        if (!validSlot(slot)) return Optional.empty();

        MenuSession session = findMutable(playerId, sessionId).orElse(null);
        // An id from another kind fails without clearing that session; for example, a DETAILS
        // session id passed with BROWSE yields empty.
        if (session == null || session.menuKind() != menuKind) return Optional.empty();
        // Expiry is checked only after the kind matches, so clearing by the requested kind removes
        // this very session.
        if (session.expired(clock.instant())) {
            clear(playerId, menuKind);
            return Optional.empty();
        }

        Binding binding = session.bindings().get(slot);
        // The stored action must equal the expected one exactly: a slot bound to BROWSE_NEXT_PAGE
        // resolved as BROWSE_PREVIOUS_PAGE yields empty.
        if (binding == null || binding.actionKind() != expectedAction) return Optional.empty();
        return Optional.of(new ResolvedBinding(session.snapshot(), slot, binding));
    }

    /**
     * Returns a snapshot of the player's session for this kind, dropping it first if it has
     * expired.
     */
    public synchronized Optional<MenuSession> current(UUID playerId, MenuKind menuKind) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(menuKind, "menuKind");
        PlayerSessions playerSessions = sessions.get(playerId);
        if (playerSessions == null) return Optional.empty();
        MenuSession session = playerSessions.byKind.get(menuKind);
        if (session == null) return Optional.empty();
        if (session.expired(clock.instant())) {
            clear(playerId, menuKind);
            return Optional.empty();
        }
        return Optional.of(session.snapshot());
    }

    public synchronized void clear(UUID playerId, MenuKind menuKind) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(menuKind, "menuKind");
        // Returning null from computeIfPresent removes the player entry once its last kind is
        // gone; an absent player or kind makes this a no-op.
        sessions.computeIfPresent(playerId, (ignored, playerSessions) -> {
            playerSessions.byKind.remove(menuKind);
            return playerSessions.byKind.isEmpty() ? null : playerSessions;
        });
    }

    public synchronized void clearPlayer(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // Drops every kind for the player at once.
        sessions.remove(playerId);
    }

    /** Purges expired sessions and returns the number removed. */
    public synchronized int purgeExpired() {
        Instant now = clock.instant();
        // A one-element array lets the lambda add to the count, since lambdas can only capture
        // effectively final locals.
        int[] removed = {0};
        sessions.entrySet().removeIf(entry -> {
            PlayerSessions playerSessions = entry.getValue();
            int before = playerSessions.byKind.size();
            // The drop in map size counts removals: a player with three sessions, two expired,
            // adds 2 and keeps the entry.
            playerSessions.byKind.entrySet().removeIf(session -> session.getValue().expired(now));
            removed[0] += before - playerSessions.byKind.size();
            // Returning true removes the player entry when no sessions remain.
            return playerSessions.byKind.isEmpty();
        });
        return removed[0];
    }

    /**
     * Counts every stored session, including expired ones not yet met by a lookup or purge.
     */
    public synchronized int size() {
        int total = 0;
        for (PlayerSessions playerSessions : sessions.values()) total += playerSessions.byKind.size();
        return total;
    }

    private Optional<MenuSession> findMutable(UUID playerId, String sessionId) {
        // Null or blank ids never match, since every stored id is a random UUID string.
        if (sessionId == null || sessionId.isBlank()) return Optional.empty();
        PlayerSessions playerSessions = sessions.get(playerId);
        if (playerSessions == null) return Optional.empty();
        // A linear scan over at most one session per MenuKind value.
        for (MenuSession session : playerSessions.byKind.values()) {
            if (session.sessionId().equals(sessionId)) return Optional.of(session);
        }
        return Optional.empty();
    }

    private static boolean validSlot(int slot) {
        return slot >= 0 && slot < 54;
    }

    private static String clean(String value) {
        // Null becomes the empty string and whitespace is trimmed, so normalized fields are never
        // null.
        return value == null ? "" : value.trim();
    }

    public enum MenuKind { BROWSE, DETAILS, ADMIN_REGION_LIST, ADMIN_REGION_DETAILS }

    public enum ActionKind {
        BROWSE_OPEN_DETAILS,
        BROWSE_PREVIEW_BORDER,
        BROWSE_PATH_TRACE,
        BROWSE_TAB_AVAILABLE,
        BROWSE_TAB_MY_REGIONS,
        BROWSE_TAB_AUCTIONS,
        BROWSE_PREVIOUS_PAGE,
        BROWSE_NEXT_PAGE,
        BROWSE_CLOSE,

        DETAILS_PREVIEW_BORDER,
        DETAILS_TELEPORT,
        DETAILS_PATH_TRACE,
        DETAILS_BUY,
        DETAILS_RENT,
        DETAILS_OWNER_SALE,
        DETAILS_OWNER_RENT,
        DETAILS_CANCEL_OWNER_AUCTION,
        DETAILS_BACK,
        DETAILS_CLOSE,

        ADMIN_OPEN_DETAILS,
        ADMIN_PREVIOUS_PAGE,
        ADMIN_NEXT_PAGE,
        ADMIN_BACK_TO_STATES,
        ADMIN_BACK_TO_LIST,
        ADMIN_EXTEND_RENT,
        ADMIN_CANCEL_CONTRACT
    }

    /** Stored per clicked slot. */
    public record Binding(ActionKind actionKind, String shopId, String regionId,
                          String world, boolean ownerView) {
        /**
         * Text fields are normalized through clean, so control bindings and shop bindings alike
         * hold non-null strings.
         */
        public Binding {
            Objects.requireNonNull(actionKind, "actionKind");
            shopId = clean(shopId);
            regionId = clean(regionId);
            world = clean(world);
        }

        public static Binding shop(ActionKind actionKind, String shopId, String regionId,
                                   String world, boolean ownerView) {
            return new Binding(actionKind, shopId, regionId, world, ownerView);
        }

        /**
         * Control actions carry no shop, region or world context and are never owner views.
         */
        public static Binding control(ActionKind actionKind) {
            return new Binding(actionKind, "", "", "", false);
        }
    }

    public record ResolvedBinding(MenuSession session, int slot, Binding binding) {}

    /** Session state; callers receive immutable snapshots. */
    public record MenuSession(String sessionId, MenuKind menuKind, String viewId, int page,
                              Instant createdAt, Instant expiresAt,
                              Map<Integer, Binding> bindings) {
        /**
         * Bindings are copied into a new HashMap, so the record never shares the map it was built
         * from.
         */
        public MenuSession {
            Objects.requireNonNull(sessionId, "sessionId");
            Objects.requireNonNull(menuKind, "menuKind");
            viewId = clean(viewId);
            Objects.requireNonNull(createdAt, "createdAt");
            Objects.requireNonNull(expiresAt, "expiresAt");
            bindings = new HashMap<>(Objects.requireNonNull(bindings, "bindings"));
        }

        /**
         * A session opened at t with a ten-minute TTL counts as expired at exactly t plus ten
         * minutes.
         */
        private boolean expired(Instant now) {
            return !expiresAt.isAfter(now);
        }

        private MenuSession snapshot() {
            return new MenuSession(sessionId, menuKind, viewId, page, createdAt, expiresAt,
                    Map.copyOf(bindings));
        }
    }

    /**
     * Keying by MenuKind enforces one session per kind for each player.
     */
    private static final class PlayerSessions {
        private final Map<MenuKind, MenuSession> byKind = new HashMap<>();
    }
}
