/*
 * Builds a walking route from a player's position to a region's branch path and draws it as
 * coloured particles on a repeating task. start checks the highway, the branch and the player's
 * world. buildRoute then joins four pieces into one list of Locations: the player location, the
 * nearest highway point, the highway points up to the branch attach index, and the branch points.
 * A TraceSession precomputes segment lengths and, on each run, projects the player onto the route
 * and draws a window of particles ahead of that spot. Sessions are stored per player UUID and drop
 * themselves from the map when stopped, timed out, arrived or retired.
 */
package cc.garnorel.nrm.nav;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.BranchPath;
import cc.garnorel.nrm.model.HighwayPath;
import cc.garnorel.nrm.model.PathPoint;
import cc.garnorel.nrm.store.repo.BranchRepository;
import cc.garnorel.nrm.store.repo.HighwayRepository;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Renders a particle trail from highway + branch points.
 * Route = highwayNearestIndex -> attachIndex + branch points.
 * Then show a rolling window ahead of the player's progress.
 */
public final class PathTraceService {
    private final Plugin plugin;
    /**
     * Volatile because setConfig may swap it while a session's task is reading it; sessions read
     * config on every run, so a new value takes effect from the next run.
     */
    private volatile NRMConfig config;
    private final HighwayRepository highwayRepo;
    private final BranchRepository branchRepo;

    /**
     * Holds at most one session per player UUID; start stops any existing one before adding a new
     * one.
     */
    private final Map<UUID, TraceSession> sessions = new ConcurrentHashMap<>();

    public PathTraceService(Plugin plugin, NRMConfig config, HighwayRepository highwayRepo, BranchRepository branchRepo) {
        this.plugin = plugin;
        this.config = config;
        this.highwayRepo = highwayRepo;
        this.branchRepo = branchRepo;
    }

    /**
     * A null config is ignored, and the previous one stays in use.
     */
    public void setConfig(NRMConfig cfg) {
        if (cfg != null) this.config = cfg;
    }

    /**
     * Returns true only when a session was scheduled; every failure except null or blank input
     * also messages the player.
     */
    public boolean start(Player p, String regionId) {
        if (p == null || regionId == null || regionId.isBlank()) return false;

        HighwayPath hw = highwayRepo.get().orElse(null);
        if (hw == null || hw.points() == null || hw.points().isEmpty()) {
            p.sendMessage(I18n.t("§cNo highway configured."));
            return false;
        }

        BranchPath br = branchRepo.get(regionId).orElse(null);
        if (br == null || br.points() == null || br.points().isEmpty()) {
            p.sendMessage(I18n.t("§cNo branch configured for " + regionId + "."));
            return false;
        }

        // The world name is compared case-insensitively; route points take the player's World, so
        // the player must be in the highway's world.
        if (!(p.getWorld() != null && p.getWorld().getName().equalsIgnoreCase(hw.world()))) {
            p.sendMessage(I18n.t("§cPath tracing only works in world §f" + hw.world()));
            return false;
        }

        List<Location> route = buildRoute(p.getLocation(), hw, br);
        if (route.size() < 2) {
            p.sendMessage(I18n.t("§cNo route available."));
            return false;
        }

        // The old session is stopped first so its task is cancelled; its own stop removes the
        // entry only if it still maps to itself, so the new session is never removed.
        stop(p); // replace existing

        TraceSession s = new TraceSession(p, route);
        sessions.put(p.getUniqueId(), s);
        s.start();

        p.sendMessage(I18n.t("§aPath tracing started to §f" + regionId + "§a."));
        return true;
    }

    public void stop(Player p) {
        if (p == null) return;
        // Removing first makes the session's own remove(playerId, this) in stop a no-op.
        TraceSession s = sessions.remove(p.getUniqueId());
        if (s != null) s.stop();
    }

    public void shutdown() {
        // Iterates over a snapshot because each stop removes its own entry from the map.
        for (TraceSession s : List.copyOf(sessions.values())) {
            s.stop();
        }
        sessions.clear();
    }

    // ---- core ----

    private List<Location> buildRoute(Location from, HighwayPath hw, BranchPath br) {
        // The highway is treated as a closed loop, so indices wrap modulo n.
        List<PathPoint> hwPts = hw.points();
        int n = hwPts.size();

        int startIdx = nearestPointIndex(hwPts, from);
        // attachIndex is clamped into 0..n-1; on a 10-point highway, 12 becomes 9 and -3 becomes
        // 0.
        int attachIdx = Math.max(0, Math.min(n - 1, br.attachIndex()));

        // choose shorter direction (forward vs backward) to reach attachIdx
        boolean forward = forwardIsShorter(hwPts, startIdx, attachIdx);

        // The direction with the shorter summed length is walked; ties go forward.
        List<Location> out = new ArrayList<>();
        out.add(from.clone());

        // hop to highway start (nearest)
        out.add(toLoc(from.getWorld(), hwPts.get(startIdx)));

        // Adds each highway point after startIdx up to and including attachIdx; with n=10, start
        // 8, attach 1 and forward, it adds 9, 0, 1. When start equals attach, only the hop point
        // is present.
        int idx = startIdx;
        while (idx != attachIdx) {
            idx = forward ? (idx + 1) % n : (idx - 1 + n) % n;
            out.add(toLoc(from.getWorld(), hwPts.get(idx)));
        }

        // branch
        for (PathPoint pt : br.points()) {
            Location l = toLoc(from.getWorld(), pt);
            // A branch point within 0.1 blocks (squared 0.01) of the previous entry is skipped, so
            // a branch that begins on the attach point adds no zero-length segment.
            if (out.isEmpty() || out.get(out.size() - 1).distanceSquared(l) > 0.01) out.add(l);
        }

        return out;
    }

    /**
     * Compares squared distances; the strict < keeps the lowest index on ties, and an empty list
     * returns 0.
     */
    private int nearestPointIndex(List<PathPoint> pts, Location loc) {
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < pts.size(); i++) {
            PathPoint pt = pts.get(i);
            double dx = pt.x() - loc.getX();
            double dy = pt.y() - loc.getY();
            double dz = pt.z() - loc.getZ();
            double d = dx*dx + dy*dy + dz*dz;
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    private boolean forwardIsShorter(List<PathPoint> pts, int start, int end) {
        double f = loopDistance(pts, start, end, true);
        double b = loopDistance(pts, start, end, false);
        return f <= b;
    }

    /**
     * Sums the segment lengths from start to end with wraparound; it is 0 when start equals end.
     * With n=4, start 0 and end 3, the forward walk sums 0-1, 1-2 and 2-3, while the backward walk
     * sums only 0-3.
     */
    private double loopDistance(List<PathPoint> pts, int start, int end, boolean forward) {
        int n = pts.size();
        double dist = 0.0;
        int idx = start;
        while (idx != end) {
            int next = forward ? (idx + 1) % n : (idx - 1 + n) % n;
            PathPoint a = pts.get(idx);
            PathPoint b = pts.get(next);
            dist += distance(a, b);
            idx = next;
        }
        return dist;
    }

    private double distance(PathPoint a, PathPoint b) {
        double dx = a.x() - b.x();
        double dy = a.y() - b.y();
        double dz = a.z() - b.z();
        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    private Location toLoc(World w, PathPoint p) {
        return new Location(w, p.x(), p.y(), p.z());
    }

    // ---- render session ----

    private final class TraceSession {
        final UUID playerId;
        final Player player;
        final List<Location> route;
        final double[] segLen;
        /**
         * segStart[i] is the route length before segment i and segLen[i] its own length; together
         * they map a distance along the route to a segment.
         */
        final double[] segStart; // distance from start at segment start
        final double totalLen;
        final long startedAt;

        /**
         * Set by start and cleared by stop.
         */
        ScheduledTask task;

        TraceSession(Player p, List<Location> route) {
            this.player = p;
            this.playerId = p.getUniqueId();
            this.route = route;

            segLen = new double[Math.max(0, route.size() - 1)];
            segStart = new double[Math.max(0, route.size() - 1)];

            double sum = 0;
            for (int i = 0; i < route.size() - 1; i++) {
                segStart[i] = sum;
                segLen[i] = route.get(i).distance(route.get(i + 1));
                sum += segLen[i];
            }
            totalLen = sum;
            startedAt = System.currentTimeMillis();
        }

        void start() {
            // The period is at least 2 ticks and the first run comes after 1 tick. The second
            // callback runs when the player's scheduler retires the task, and removes only this
            // session.
            int interval = Math.max(2, config.pathTracing().render().updateIntervalTicks());
            task = player.getScheduler().runAtFixedRate(plugin, (t) -> {
                Player p = player;
                // Checks run in order: offline, world change, timeout, arrival, then render.
                if (p == null || !p.isOnline()) { stop(); return; }
                if (p.getWorld() == null || !p.getWorld().equals(route.get(0).getWorld())) { stop(); return; }

                // timeout
                long elapsed = (System.currentTimeMillis() - startedAt) / 1000L;
                // elapsed is whole seconds, truncated, and must exceed the limit; with
                // timeoutSeconds 60, the session ends once 61 seconds have passed.
                if (elapsed > config.pathTracing().render().timeoutSeconds()) {
                    p.sendMessage(I18n.t("§ePath tracing timed out."));
                    stop();
                    return;
                }

                // arrival
                if (p.getLocation().distanceSquared(route.get(route.size() - 1)) <= 4.0) {
                    // Reached when the player is within 2 blocks (squared 4.0) of the last route
                    // point, measured in 3D.
                    p.sendMessage(I18n.t("§aDestination reached."));
                    stop();
                    return;
                }

                // progress along route (project to closest segment)
                double progress = findProgress(p.getLocation());

                renderAhead(p, progress);
            }, () -> sessions.remove(playerId, this), 1L, interval);
        }

        /**
         * Safe to call repeatedly; remove(playerId, this) leaves alone any newer session stored
         * under the same UUID.
         */
        void stop() {
            if (task != null) task.cancel();
            task = null;
            sessions.remove(playerId, this);
        }

        /**
         * Picks the segment whose closest point is nearest the player and returns the route
         * distance to that point; with segStart 10, segLen 5 and t 0.4 it returns 12. Ties keep
         * the earlier segment.
         */
        double findProgress(Location loc) {
            double bestDist = Double.MAX_VALUE;
            double bestProg = 0.0;

            for (int i = 0; i < route.size() - 1; i++) {
                Location a = route.get(i);
                Location b = route.get(i + 1);

                double[] proj = project(a, b, loc);
                double dist = proj[0];
                double t = proj[1];
                double prog = segStart[i] + segLen[i] * t;

                if (dist < bestDist) {
                    bestDist = dist;
                    bestProg = prog;
                }
            }
            return bestProg;
        }

        /**
         * Draws between progress+minAhead and progress+maxAhead, clamped to 0..totalLen; progress
         * 20, min 2, max 30 and total 40 give 22..40.
         */
        void renderAhead(Player p, double progress) {
            double minAhead = config.pathTracing().render().minAhead();
            double maxAhead = config.pathTracing().render().maxAhead();
            double step = Math.max(0.2, config.pathTracing().render().particleStep());
            // spawned grows by 4 per sample for the trail particles only, and the loops stop once
            // it reaches maxParticles.
            int maxParticles = Math.max(10, config.pathTracing().render().maxParticlesPerTick());
            int trailTicks = Math.max(10, config.pathTracing().render().trailTicks());

            final int thickness = 2;

            double start = Math.max(0.0, progress + minAhead);
            double end = Math.min(totalLen, progress + maxAhead);

            int spawned = 0;
            for (int i = 0; i < route.size() - 1 && spawned < maxParticles; i++) {
                double segS = segStart[i];
                double segE = segS + segLen[i];
                // Segments wholly outside the window are skipped.
                if (segE < start || segS > end) continue;

                double a = Math.max(start, segS);
                double b = Math.min(end, segE);
                // Also skips zero-length segments, since a and b then meet, which keeps the
                // divisions below from dividing by zero.
                if (b <= a) continue;

                // t0 and t1 are the fractions of this segment that lie inside the window.
                double t0 = (a - segS) / segLen[i];
                double t1 = (b - segS) / segLen[i];

                Location pStart = route.get(i);
                Location pEnd = route.get(i + 1);

                double len = (t1 - t0) * segLen[i];
                // At least one step; the loop samples steps+1 points, both ends included, so len 3
                // and step 0.5 give 6 steps and 7 samples.
                int steps = (int) Math.max(1, Math.floor(len / step));

                for (int s = 0; s <= steps && spawned < maxParticles; s++) {
                    double t = t0 + (t1 - t0) * ((double) s / (double) steps);

                    // base position along route
                    double x = pStart.getX() + (pEnd.getX() - pStart.getX()) * t;
                    // Route height 64.9 becomes 65.1, floors to 65, and is drawn at 66.
                    double yRaw = pStart.getY() + (pEnd.getY() - pStart.getY()) * t + 0.2;
                    double y = Math.floor(yRaw) + 1.0 + 0.0;
                    // one block above the floored route height
                    double z = pStart.getZ() + (pEnd.getZ() - pStart.getZ()) * t;

                    // gradient origin->destination
                    double distFromStart = segS + segLen[i] * t;
                    // Colour follows position along the whole route, not along the segment.
                    Color c = gradientColor(distFromStart, totalLen);

                    // TRAIL: needs target location; use slightly ahead point to create directional effect
                    double tAhead = Math.min(1.0, t + 0.15);
                    // The target lies 0.15 of the segment further on, clamped to the segment end,
                    // so on the last sample it equals the sample point.
                    double tx = pStart.getX() + (pEnd.getX() - pStart.getX()) * tAhead;
                    double tyRaw = pStart.getY() + (pEnd.getY() - pStart.getY()) * tAhead + 0.2;
                    double ty = Math.floor(tyRaw) + 1.0;
                    double tz = pStart.getZ() + (pEnd.getZ() - pStart.getZ()) * tAhead;

                    // Trail duration is at least 10 ticks.
                    Particle.Trail trail = new Particle.Trail(new Location(pStart.getWorld(), tx, ty, tz), c, trailTicks);

                    // main effect
                    p.spawnParticle(Particle.TRAIL, x, y, z, 4, 0.6, 0.6, 0.6, 0.0, trail);
                    // Four trail particles spread by up to 0.6 on each axis.
                    spawned += 4;

                    // small supporting dust/dots
                    Particle.DustTransition dt = new Particle.DustTransition(c, Color.BLUE, 1.4f);
                    // Dust that fades from the gradient colour to blue, with horizontal spread
                    // only.
                    p.spawnParticle(Particle.DUST_COLOR_TRANSITION, x, y, z, 1, 0.25, 0.0, 0.25, 0.0, dt);

                    Particle.DustOptions dust = new Particle.DustOptions(c, 1.2f);
                    p.spawnParticle(Particle.DUST, x, y, z, 1, 0.08, 0.0, 0.08, 0.0, dust);
                }
            }
        }

        /**
         * Returns the squared distance to the closest point and the clamped parameter t. A segment
         * with a equal to b uses t=0. For a=(0,0,0), b=(10,0,0) and p=(4,3,0) it gives t=0.4 and
         * 9.
         */
        double[] project(Location a, Location b, Location p) {
            double ax = a.getX(), ay = a.getY(), az = a.getZ();
            double bx = b.getX(), by = b.getY(), bz = b.getZ();
            double px = p.getX(), py = p.getY(), pz = p.getZ();

            double abx = bx - ax, aby = by - ay, abz = bz - az;
            double apx = px - ax, apy = py - ay, apz = pz - az;

            double ab2 = abx*abx + aby*aby + abz*abz;
            double t = 0.0;
            if (ab2 != 0.0) {
                t = (apx*abx + apy*aby + apz*abz) / ab2;
            }
            t = Math.max(0.0, Math.min(1.0, t));

            double cx = ax + abx*t;
            double cy = ay + aby*t;
            double cz = az + abz*t;

            double dx = px - cx, dy = py - cy, dz = pz - cz;
            return new double[]{ dx*dx + dy*dy + dz*dz, t };
        }
    }

    /**
     * Red at the route start and green at the end; halfway gives ratio 0.5, so r and g both round
     * to 128. A total of 0.001 or less returns red.
     */
    private Color gradientColor(double distFromStart, double total) {
        if (total <= 0.001) return Color.RED;
        double ratio = 1.0 - Math.max(0.0, Math.min(1.0, distFromStart / total)); // start=red -> end=green
        int r = (int) Math.round(255.0 * ratio);
        int g = (int) Math.round(255.0 * (1.0 - ratio));
        int b = 0;
        return Color.fromRGB(r, g, b);
    }
}
