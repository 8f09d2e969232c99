/*
 * Runs per-player admin sessions that record walked paths: a highway that must close into a loop,
 * and branches that start at the nearest highway point and end at a managed region. Commands
 * create or change a session in a map keyed by player UUID, and each move event feeds the position
 * into that player's sessions. The highway is saved by the finish command, and a branch is saved
 * by a yes/no chat reply. Each session owns repeating particle preview tasks on the player's
 * entity scheduler, and every path that drops a session cancels them. Branch setup needs a saved
 * highway in the player's current world.
 */
package cc.garnorel.nrm.nav;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.model.BranchPath;
import cc.garnorel.nrm.model.HighwayPath;
import cc.garnorel.nrm.model.PathPoint;
import cc.garnorel.nrm.model.RegionSelectionTemplate;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.store.repo.BranchRepository;
import cc.garnorel.nrm.store.repo.HighwayRepository;
import cc.garnorel.nrm.util.SchedulerCompat;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Both session maps are concurrent because AsyncPlayerChatEvent can fire off the main thread while
 * commands and moves read the same maps.
 */
public final class PathAdminService implements Listener {

  private final Plugin plugin;
  /**
   * Volatile so a config swapped in by setConfig is seen by the repeating preview tasks and move
   * handling, which read it on every run.
   */
  private volatile NRMConfig config;

  private final HighwayRepository highwayRepo;
  private final BranchRepository branchRepo;
  private final ListingService listings;
  private final RegionSubTemplateStore regionTemplates;

  /**
   * At most one session of each kind per player; a new setup replaces the old one.
   */
  private final Map<UUID, HighwaySession> highwaySessions = new ConcurrentHashMap<>();
  private final Map<UUID, BranchSession> branchSessions = new ConcurrentHashMap<>();

  public PathAdminService(Plugin plugin, NRMConfig config, HighwayRepository highwayRepo, BranchRepository branchRepo,
      ListingService listings, RegionSubTemplateStore regionTemplates) {
    this.plugin = plugin;
    this.config = config;
    this.highwayRepo = highwayRepo;
    this.branchRepo = branchRepo;
    this.listings = listings;
    this.regionTemplates = regionTemplates;
  }

  /**
   * A null argument is ignored, so the current config stays in effect.
   */
  public void setConfig(NRMConfig cfg) {
    if (cfg != null) this.config = cfg;
  }

  // ------------------------------------------------------------
  // Highway flow
  // ------------------------------------------------------------

  public void highwaySetup(Player p) {
    // put returns the replaced session, and its preview must be cancelled here or it keeps drawing
    // particles for a session no longer in the map.
    HighwaySession old = highwaySessions.put(p.getUniqueId(), new HighwaySession(p));
    if (old != null) old.stopPreview();
    p.sendMessage(I18n.t("§bHighway setup started."));
    p.sendMessage(I18n.t("§7Go to the starting location, then run §f/nrm highway start§7."));
    p.sendMessage(I18n.t("§7Do not fly during recording."));
  }

  public void highwayStart(Player p) {
    HighwaySession s = highwaySessions.get(p.getUniqueId());
    if (s == null) {
      p.sendMessage(I18n.t("§cNo highway setup. Run §f/nrm highway setup§c first."));
      return;
    }
    // A paused session has recording still true, so it falls through and is resumed below.
    if (s.recording && !s.paused) {
      p.sendMessage(I18n.t("§eHighway recording already running."));
      return;
    }
    if (!canRecord(p)) {
      p.sendMessage(I18n.t("§cYou must be walking to record."));
      return;
    }
    // started tells a resume, which keeps the points and walked distance, from a first start,
    // which clears them.
    if (s.started) {
      s.resume(p.getLocation());
      p.sendMessage(I18n.t("§aHighway recording resumed."));
    } else {
      s.start(p.getLocation());
      p.sendMessage(I18n.t("§aHighway recording started."));
    }
  }

  public void highwayPause(Player p) {
    HighwaySession s = highwaySessions.get(p.getUniqueId());
    if (s == null || !s.recording) {
      p.sendMessage(I18n.t("§cNo active highway recording."));
      return;
    }
    // Only the flag changes: the preview keeps running and onMove ignores moves. After a loop is
    // detected, recording is false, so pausing is refused.
    s.paused = true;
    p.sendMessage(I18n.t("§eHighway recording paused."));
  }

  public void highwayStop(Player p) {
    HighwaySession s = highwaySessions.remove(p.getUniqueId());
    if (s != null) s.stopPreview();
    p.sendMessage(I18n.t("§eHighway session cancelled."));
  }

  public void highwayFinish(Player p) {
    HighwaySession s = highwaySessions.get(p.getUniqueId());
    if (s == null) {
      p.sendMessage(I18n.t("§cNo highway session to finish."));
      return;
    }
    // loopDetected is set by onMove; otherwise the current position is tested directly, so
    // standing near the start can close the loop even if no new point was recorded there.
    if (!s.loopDetected && !s.isLoopNow(p.getLocation())) {
      p.sendMessage(I18n.t("§cLoop not detected. Return near the starting point to close the loop."));
      return;
    }
    if (s.points.size() < config.pathTracing().highway().minPoints()) {
      p.sendMessage(I18n.t("§cNot enough points recorded."));
      return;
    }

    // The session is removed only after the upsert, so a failing save leaves it in place for
    // another try.
    highwayRepo.upsert(s.world, s.points);
    s.stopPreview();
    highwaySessions.remove(p.getUniqueId());
    p.sendMessage(I18n.t("§aHighway saved. Points: §f" + s.points.size()));
  }

  // ------------------------------------------------------------
  // Branch flow
  // ------------------------------------------------------------

  public void branchSetup(Player p) {
    // The repository holds a single highway, returned as an optional.
    HighwayPath hw = highwayRepo.get().orElse(null);
    if (hw == null || hw.points() == null || hw.points().isEmpty()) {
      p.sendMessage(I18n.t("§cNo highway exists. Create one first."));
      return;
    }
    if (!hw.world().equalsIgnoreCase(p.getWorld().getName())) {
      p.sendMessage(I18n.t("§cHighway is in world §f" + hw.world() + "§c. Switch worlds."));
      return;
    }

    // Templates are reloaded so the managed-region set built below reflects their current
    // contents; that set stays fixed for the session.
    regionTemplates.reload();
    NearestPoint nearest = nearestPoint(hw.points(), p.getLocation());
    if (nearest == null) {
      p.sendMessage(I18n.t("§cCould not find nearest highway point."));
      return;
    }

    // The session gets its own copy of the highway points for its preview.
    BranchSession s = new BranchSession(p, hw.world(), nearest, new ArrayList<>(hw.points()));
    s.managedRegionIds.addAll(buildManagedRegionSet());
    BranchSession old = branchSessions.put(p.getUniqueId(), s);
    if (old != null) {
      old.stopPreview();
      old.stopHighwayPreview();
    }

    s.startHighwayPreview(p);

    p.sendMessage(I18n.t("§bBranch setup ready."));
    p.sendMessage(I18n.t("§7Attach snapped to highway point §f#" + nearest.index + "§7."));
    p.sendMessage(I18n.t("§7Run §f/nrm branch start§7 to record."));
  }

  public void branchStart(Player p) {
    BranchSession s = branchSessions.get(p.getUniqueId());
    if (s == null) {
      p.sendMessage(I18n.t("§cNo branch setup. Run §f/nrm branch setup§c first."));
      return;
    }
    // Branches have no pause; after a saved branch, recording is false, so starting again begins a
    // new branch from the same attach point.
    if (s.recording) {
      p.sendMessage(I18n.t("§eBranch recording already running."));
      return;
    }
    if (!canRecord(p)) {
      p.sendMessage(I18n.t("§cYou must be walking to record."));
      return;
    }
    s.start(p, p.getLocation());
    p.sendMessage(I18n.t("§aBranch recording started. Walk away from the highway."));
  }

  /**
   * Ending branch mode saves nothing; branches are saved only by a yes reply in handleConfirm.
   */
  public void branchFinish(Player p) {
    BranchSession s = branchSessions.remove(p.getUniqueId());
    if (s == null) {
      p.sendMessage(I18n.t("§cNo branch session to finish."));
      return;
    }
    s.stopPreview();
    s.stopHighwayPreview();
    p.sendMessage(I18n.t("§aBranch mode ended."));
  }

  // ------------------------------------------------------------
  // Listeners
  // ------------------------------------------------------------

  @EventHandler
  public void onMove(PlayerMoveEvent e) {
    Player p = e.getPlayer();
    if (p == null) return;
    // Flying or spectator moves are dropped before any session sees them, so the highway's last
    // position stays put and the next walking move adds the whole gap to the walked distance.
    if (!canRecord(p)) return;

    HighwaySession hs = highwaySessions.get(p.getUniqueId());
    if (hs != null) {
      hs.onMove(p);
    }

    BranchSession bs = branchSessions.get(p.getUniqueId());
    if (bs != null) {
      bs.onMove(p);
    }
  }

  @EventHandler
  public void onChat(AsyncPlayerChatEvent e) {
    BranchSession bs = branchSessions.get(e.getPlayer().getUniqueId());
    if (bs == null) return;
    if (!bs.awaitingConfirm) return;

    // Cancelled so the yes/no answer is not broadcast; the message is trimmed and lowercased
    // before handing it to handleConfirm.
    e.setCancelled(true);
    String msg = e.getMessage().trim().toLowerCase(Locale.ROOT);
    // The reply is handled on the player's entity scheduler rather than the async chat thread that
    // delivered it.
    SchedulerCompat.runEntity(e.getPlayer(), plugin, () -> bs.handleConfirm(msg));
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent e) {
    // Quitting drops both sessions, so a returning player must run setup again.
    UUID id = e.getPlayer().getUniqueId();
    HighwaySession hs = highwaySessions.remove(id);
    if (hs != null) hs.stopPreview();

    BranchSession bs = branchSessions.remove(id);
    if (bs != null) {
      bs.stopPreview();
      bs.stopHighwayPreview();
    }
  }

  public void shutdown() {
    for (HighwaySession hs : highwaySessions.values()) {
      hs.stopPreview();
    }
    highwaySessions.clear();

    for (BranchSession bs : branchSessions.values()) {
      bs.stopPreview();
      bs.stopHighwayPreview();
    }
    branchSessions.clear();
  }

  // ------------------------------------------------------------
  // Helpers
  // ------------------------------------------------------------

  private boolean canRecord(Player p) {
    // Creative players may record as long as they are not flying.
    if (p.isFlying()) return false;
    return p.getGameMode() != GameMode.SPECTATOR;
  }

  /**
   * Compares squared 3D distances, so no square root is needed; strict less-than keeps the
   * earliest index on ties. Example: points (0,0,0) and (3,4,0) with the player at (2,2,0) give 8
   * and 5, so index 1 wins.
   */
  private NearestPoint nearestPoint(List<PathPoint> pts, org.bukkit.Location loc) {
    if (pts == null || pts.isEmpty() || loc == null) return null;
    int best = -1;
    double bestD = Double.MAX_VALUE;
    for (int i = 0; i < pts.size(); i++) {
      PathPoint pt = pts.get(i);
      double dx = pt.x() - loc.getX();
      double dy = pt.y() - loc.getY();
      double dz = pt.z() - loc.getZ();
      double d = (dx * dx) + (dy * dy) + (dz * dz);
      if (d < bestD) {
        bestD = d;
        best = i;
      }
    }
    // best stays -1 only when no distance compares below Double.MAX_VALUE, as with NaN
    // coordinates.
    if (best < 0) return null;
    return new NearestPoint(best, pts.get(best));
  }

  /**
   * last tracks the latest move for distance totals, lastRecord the latest stored point, and
   * totalDist the distance walked since start.
   */
  private final class HighwaySession {
    final UUID admin;
    String world;
    final List<PathPoint> points = new ArrayList<>();
    Location start;
    Location last;
    Location lastRecord;
    boolean recording;
    boolean paused;
    boolean loopDetected;
    boolean started;
    double totalDist;
    ScheduledTask previewTask;

    HighwaySession(Player p) {
      this.admin = p.getUniqueId();
    }

    void start(Location loc) {
      this.world = loc.getWorld().getName();
      this.start = loc.clone();
      this.last = loc.clone();
      this.lastRecord = loc.clone();
      this.points.clear();
      // The start position is the first point, so points is never empty once started, and loop
      // closing is measured against it.
      this.points.add(new PathPoint(loc.getX(), loc.getY(), loc.getZ()));
      this.totalDist = 0;
      this.recording = true;
      this.paused = false;
      this.loopDetected = false;
      this.started = true;
      startPreview(Bukkit.getPlayer(admin));
    }

    void resume(Location loc) {
      // A resume from another world leaves last unset, so the first move back in the highway's
      // world seeds it.
      boolean sameWorld = loc.getWorld() != null && loc.getWorld().getName().equalsIgnoreCase(world);
      this.last = sameWorld ? loc.clone() : null;
      if (sameWorld) this.lastRecord = loc.clone();
      this.recording = true;
      this.paused = false;
      // startPreview cancels any running preview first, so resuming never leaves two tasks
      // drawing.
      startPreview(Bukkit.getPlayer(admin));
    }

    void onMove(Player p) {
      // Once a loop is detected, further moves are ignored, and only finish or stop ends the
      // session.
      if (!recording || paused || loopDetected) return;
      if (p.getWorld() == null || !p.getWorld().getName().equalsIgnoreCase(world)) return;

      Location loc = p.getLocation();
      // After a resume from another world, the first move back seeds last without counting any
      // distance.
      if (last == null) {
        last = loc;
        return;
      }
      double seg = last.distance(loc);
      // Movements of 0.01 blocks or less are skipped without updating last, so tiny jitter does
      // not add up.
      if (seg <= 0.01) return;
      totalDist += seg;
      last = loc;

      double step = config.pathTracing().highway().pointStep();
      // Spacing is measured from the last stored point, not the last move. Example: with a step of
      // 3 and one block per event, a point is stored every third block.
      if (lastRecord != null && lastRecord.distance(loc) < step) return;
      points.add(new PathPoint(loc.getX(), loc.getY(), loc.getZ()));
      lastRecord = loc.clone();

      // The loop test runs only when a point is added.
      if (isLoopNow(loc)) {
        loopDetected = true;
        recording = false;
        p.sendMessage(I18n.t("§aLoop detected. Preview enabled. You may fly now."));
      }
    }

    /**
     * All four conditions must hold. Example: with minDistance 200 and loopRadius 6, having walked
     * 250 and standing 5 blocks from the start gives true; standing 7 away gives false.
     */
    boolean isLoopNow(Location loc) {
      if (start == null || loc == null) return false;
      // Compares the World objects themselves rather than their names.
      if (!Objects.equals(start.getWorld(), loc.getWorld())) return false;
      if (totalDist < config.pathTracing().highway().minDistance()) return false;
      if (points.size() < config.pathTracing().highway().minPoints()) return false;
      return start.distance(loc) <= config.pathTracing().highway().loopRadius();
    }

    void startPreview(Player p) {
      stopPreview();
      if (p == null) return;
      // The interval is floored at 2 ticks whatever the config says.
      int interval = Math.max(2, config.pathTracing().highway().previewIntervalTicks());
      previewTask = SchedulerCompat.runEntityTimer(p, plugin, () -> {
        if (!p.isOnline()) {
          stopPreview();
          return;
        }
        // Leaving the highway's world cancels the preview; only start or resume restarts it.
        if (p.getWorld() == null || !p.getWorld().getName().equalsIgnoreCase(world)) {
          stopPreview();
          return;
        }
        if (points.size() < 2) return;

        // Thins drawing to about 80 samples: 400 points give a step of 5, and 79 points give a
        // step of 1.
        int step = Math.max(1, points.size() / 80);
        for (int i = 0; i < points.size(); i += step) {
          PathPoint pt = points.get(i);
          // The last index pairs with itself, so the final trail has no length.
          PathPoint next = points.get(Math.min(points.size() - 1, i + 1));
          org.bukkit.Color c = org.bukkit.Color.fromRGB(80, 200, 255);

          // Heights are floor(y + 0.2) + 1, so y 64.0 draws at 65.0 and y 64.85 at 66.0; the trail
          // runs toward the next point for at least 10 ticks.
          Particle.Trail trail = new Particle.Trail(
              new Location(p.getWorld(), next.x(), Math.floor(next.y() + 0.2) + 1.0, next.z()),
              c,
              Math.max(10, config.pathTracing().render().trailTicks()));
          p.spawnParticle(Particle.TRAIL,
              pt.x(), Math.floor(pt.y() + 0.2) + 1.0, pt.z(),
              6, 0.8, 0.8, 0.8, 0.0, trail);

          Particle.DustTransition dt = new Particle.DustTransition(c, org.bukkit.Color.WHITE, 1.6f);
          p.spawnParticle(Particle.DUST_COLOR_TRANSITION,
              pt.x(), Math.floor(pt.y() + 0.2) + 1.0, pt.z(),
              2, 0.4, 0.0, 0.4, 0.0, dt);
          Particle.DustOptions dust = new Particle.DustOptions(c, 1.5f);
          p.spawnParticle(Particle.DUST,
              pt.x(), Math.floor(pt.y() + 0.2) + 1.0, pt.z(),
              2, 0.12, 0.0, 0.12, 0.0, dust);
        }
      }, 1L, interval);
    }

    void stopPreview() {
      if (previewTask != null) previewTask.cancel();
      previewTask = null;
    }
  }

  /**
   * The attach point is fixed at setup; highwayPoints is used only for the highway preview.
   */
  private final class BranchSession {
    final UUID admin;
    final String world;
    final int attachIndex;
    final PathPoint attachPoint;
    final List<PathPoint> highwayPoints;
    final Set<String> managedRegionIds = new HashSet<>();
    final List<PathPoint> points = new ArrayList<>();
    Location lastRecord;
    boolean recording;
    volatile boolean awaitingConfirm;
    String pendingRegion;
    ScheduledTask previewTask;
    ScheduledTask highwayPreviewTask;

    BranchSession(Player p, String world, NearestPoint attach, List<PathPoint> highwayPoints) {
      this.admin = p.getUniqueId();
      this.world = world;
      this.attachIndex = attach.index;
      this.attachPoint = attach.point;
      // A null list becomes empty, so the size check in startHighwayPreview still works.
      this.highwayPoints = (highwayPoints == null ? new ArrayList<>() : highwayPoints);
    }

    void start(Player p, Location loc) {
      points.clear();
      // A branch begins at the snapped highway point, not where the player stands, so the saved
      // path joins the highway.
      points.add(attachPoint);
      // Spacing for the first recorded point is measured from where start was run.
      lastRecord = loc.clone();
      recording = true;
      awaitingConfirm = false;
      pendingRegion = null;
      startPreview(p);
    }

    void onMove(Player p) {
      // While a reply is pending, no points are recorded.
      if (!recording || awaitingConfirm) return;
      if (p.getWorld() == null || !p.getWorld().getName().equalsIgnoreCase(world)) return;

      Location loc = p.getLocation();
      double step = config.pathTracing().branch().pointStep();
      if (lastRecord != null && lastRecord.distance(loc) < step) return;

      points.add(new PathPoint(loc.getX(), loc.getY(), loc.getZ()));
      lastRecord = loc.clone();

      // The point is stored before the region check, so the branch includes the point inside the
      // region; unmanaged regions are passed over and recording continues.
      String regionId = listings.wg().regionAt(loc).map(ProtectedRegion::getId).orElse(null);
      if (regionId == null) return;
      if (!isManagedRegion(regionId, managedRegionIds)) return;

      // Volatile flag, because onChat reads it on the chat thread to decide whether to swallow the
      // message.
      awaitingConfirm = true;
      pendingRegion = regionId;
      p.sendMessage(I18n.t("§eDetected region §f" + regionId + "§e. Create branch? Type §fyes§e or §fno§e."));
    }

    void handleConfirm(String msg) {
      Player p = Bukkit.getPlayer(admin);
      // Nothing happens if the player has gone offline.
      if (p == null) return;
      if (!awaitingConfirm) return;
      if (msg.equalsIgnoreCase("yes") || msg.equalsIgnoreCase("y")) {
        if (pendingRegion == null) return;
        // The points are copied so the saved branch does not change if recording continues; the
        // timestamp is in seconds.
        BranchPath b = new BranchPath(
            pendingRegion,
            world,
            attachIndex,
            attachPoint.x(),
            attachPoint.y(),
            attachPoint.z(),
            new ArrayList<>(points),
            System.currentTimeMillis() / 1000L);
        branchRepo.upsert(b);
        p.sendMessage(I18n.t("§aBranch saved for region §f" + pendingRegion));
        awaitingConfirm = false;
        pendingRegion = null;
        // The session stays in the map with its highway preview running until branchFinish.
        recording = false;
        stopPreview();
        return;
      }
      // After a no, the next point recorded inside a managed region asks again.
      if (msg.equalsIgnoreCase("no") || msg.equalsIgnoreCase("n")) {
        awaitingConfirm = false;
        pendingRegion = null;
        p.sendMessage(I18n.t("§7Continuing branch recording."));
        return;
      }
      // Any other reply leaves awaitingConfirm set, so the next chat line is intercepted as well.
      p.sendMessage(I18n.t("§7Type §fyes§7 or §fno§7."));
    }

    void startPreview(Player p) {
      stopPreview();
      if (p == null) return;
      int interval = Math.max(2, config.pathTracing().branch().previewIntervalTicks());
      previewTask = SchedulerCompat.runEntityTimer(p, plugin, () -> {
        if (!p.isOnline()) {
          stopPreview();
          return;
        }
        if (points.size() < 2) return;
        int step = Math.max(1, points.size() / 80);
        for (int i = 0; i < points.size(); i += step) {
          PathPoint pt = points.get(i);
          PathPoint next = points.get(Math.min(points.size() - 1, i + 1));
          org.bukkit.Color c = org.bukkit.Color.fromRGB(255, 60, 60);

          Particle.Trail trail = new Particle.Trail(
              new Location(p.getWorld(), next.x(), Math.floor(next.y() + 0.2) + 1.0, next.z()),
              c,
              Math.max(10, config.pathTracing().render().trailTicks()));
          p.spawnParticle(Particle.TRAIL,
              pt.x(), Math.floor(pt.y() + 0.2) + 1.0, pt.z(),
              3, 0.5, 0.5, 0.5, 0.0, trail);

          Particle.DustTransition dt = new Particle.DustTransition(c, org.bukkit.Color.BLACK, 1.4f);
          p.spawnParticle(Particle.DUST_COLOR_TRANSITION,
              pt.x(), Math.floor(pt.y() + 0.2) + 1.0, pt.z(),
              1, 0.25, 0.0, 0.25, 0.0, dt);
          Particle.DustOptions dust = new Particle.DustOptions(c, 1.2f);
          p.spawnParticle(Particle.DUST,
              pt.x(), Math.floor(pt.y() + 0.2) + 1.0, pt.z(),
              1, 0.08, 0.0, 0.08, 0.0, dust);
        }
      }, 1L, interval);
    }

    void stopPreview() {
      if (previewTask != null) previewTask.cancel();
      previewTask = null;
    }

    void startHighwayPreview(Player p) {
      stopHighwayPreview();
      if (p == null) return;
      // With fewer than two highway points no task is scheduled at all.
      if (highwayPoints.size() < 2) return;

      // Uses the highway's preview interval, not the branch's.
      int interval = Math.max(2, config.pathTracing().highway().previewIntervalTicks());
      highwayPreviewTask = SchedulerCompat.runEntityTimer(p, plugin, () -> {
        if (!p.isOnline()) {
          stopHighwayPreview();
          return;
        }
        if (p.getWorld() == null || !p.getWorld().getName().equalsIgnoreCase(world)) {
          stopHighwayPreview();
          return;
        }

        int step = Math.max(1, highwayPoints.size() / 80);
        org.bukkit.Color c = org.bukkit.Color.fromRGB(80, 200, 255);
        for (int i = 0; i < highwayPoints.size(); i += step) {
          PathPoint pt = highwayPoints.get(i);
          PathPoint next = highwayPoints.get(Math.min(highwayPoints.size() - 1, i + 1));

          Particle.Trail trail = new Particle.Trail(
              new Location(p.getWorld(), next.x(), Math.floor(next.y() + 0.2) + 1.0, next.z()),
              c,
              Math.max(10, config.pathTracing().render().trailTicks()));
          p.spawnParticle(Particle.TRAIL,
              pt.x(), Math.floor(pt.y() + 0.2) + 1.0, pt.z(),
              6, 0.8, 0.8, 0.8, 0.0, trail);

          Particle.DustTransition dt = new Particle.DustTransition(c, org.bukkit.Color.WHITE, 1.6f);
          p.spawnParticle(Particle.DUST_COLOR_TRANSITION,
              pt.x(), Math.floor(pt.y() + 0.2) + 1.0, pt.z(),
              2, 0.4, 0.0, 0.4, 0.0, dt);
          Particle.DustOptions dust = new Particle.DustOptions(c, 1.5f);
          p.spawnParticle(Particle.DUST,
              pt.x(), Math.floor(pt.y() + 0.2) + 1.0, pt.z(),
              2, 0.12, 0.0, 0.12, 0.0, dust);
        }
      }, 1L, interval);
    }

    void stopHighwayPreview() {
      if (highwayPreviewTask != null) highwayPreviewTask.cancel();
      highwayPreviewTask = null;
    }
  }

  /**
   * Pairs the highway index with its point so setup can report and store both.
   */
  private record NearestPoint(int index, PathPoint point) {}

  /**
   * A region matches if its trimmed, lowercased id is in the template set, or else if it starts
   * with the configured shops prefix, ignoring case. Example: prefix "shop_" matches region
   * "Shop_12".
   */
  private boolean isManagedRegion(String regionId, Set<String> managedRegionIds) {
    if (regionId == null || regionId.isBlank()) return false;
    String rid = regionId.trim();
    if (managedRegionIds != null && managedRegionIds.contains(rid.toLowerCase(Locale.ROOT))) return true;
    String prefix = config.shops() == null ? null : config.shops().prefix();
    if (prefix != null && !prefix.isBlank()) {
      return rid.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));
    }
    return false;
  }

  /**
   * Collects every region id from all templates, trimmed and lowercased to match the lookup in
   * isManagedRegion; blank or null ids are skipped.
   */
  private Set<String> buildManagedRegionSet() {
    Set<String> out = new HashSet<>();
    for (String id : regionTemplates.listIds()) {
      RegionSelectionTemplate t = regionTemplates.get(id);
      if (t == null || t.regionIds() == null) continue;
      for (String r : t.regionIds()) {
        if (r == null || r.isBlank()) continue;
        out.add(r.trim().toLowerCase(Locale.ROOT));
      }
    }
    return out;
  }
}
