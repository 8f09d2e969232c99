/*
 * Sends a player to a standable spot just outside a shop listing's WorldGuard region, with an
 * optional cost and an in-memory cooldown. On non-Folia servers, teleport resolves the target on
 * the calling thread. It uses a stored manual waypoint if one exists, or else scans four side
 * points ordered by the region's position relative to world spawn. It then checks the cooldown,
 * charges, and teleports. On Folia it defers to teleportFolia, which probes the four sides by
 * loading chunks asynchronously and reading blocks on the region's scheduler. There, the
 * pendingTeleports set blocks overlapping requests and the cooldown is recorded only after a
 * successful teleport. Waypoint storage and a nearest-listing lookup use the same region-centre
 * arithmetic.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.economy.EconomyProvider;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.ShopWaypoint;
import cc.garnorel.nrm.store.repo.ShopWaypointRepository;
import cc.garnorel.nrm.util.SchedulerCompat;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public final class ShopTeleportService {

  /**
   * STARTED is returned only by the Folia path, where the real outcome reaches the player later as
   * a chat message.
   */
  public enum TeleportResult {
    STARTED,
    OK,
    DISABLED,
    SHOP_NOT_FOUND,
    WORLD_NOT_FOUND,
    REGION_NOT_FOUND,
    NO_SAFE_LOCATION,
    COOLDOWN,
    PAYMENT_UNAVAILABLE,
    INSUFFICIENT_FUNDS
  }

  private final ListingService listings;
  private final ShopWaypointRepository waypoints;

  /**
   * Distance in blocks beyond a region edge for side candidates; a region with maxX 100 gives x
   * 102.5, which floors to block column 102.
   */
  private static final double OUTSIDE_OFFSET = 2.5;

  /**
   * Epoch seconds of each player's last teleport; expired entries are dropped by
   * getRemainingCooldownSeconds and pruneCooldowns.
   */
  private final Map<UUID, Long> lastTeleportSec = new ConcurrentHashMap<>();
  /**
   * Players with a Folia teleport in flight; each exit of the async chain removes the id so later
   * requests are accepted again.
   */
  private final Set<UUID> pendingTeleports = ConcurrentHashMap.newKeySet();
  /**
   * Volatile so a setConfig swap is visible across threads; callers copy it to a local so one call
   * uses one snapshot.
   */
  private volatile NRMConfig config;
  private final Plugin plugin;

  public ShopTeleportService(NRMConfig config, ListingService listings, ShopWaypointRepository waypoints) {
    this.config = config;
    this.listings = listings;
    this.waypoints = waypoints;
    // The plugin that loaded this class, used for scheduling and the isEnabled check in async
    // callbacks.
    this.plugin = JavaPlugin.getProvidingPlugin(ShopTeleportService.class);
  }

  public void setConfig(NRMConfig config) {
    // A null config is ignored, keeping the previous one.
    if (config != null) {
      this.config = config;
    }
  }

  /**
   * Seconds the player must still wait, from the last teleport plus the cooldown; with cooldown
   * 30, last 1000 and now 1010 this returns 20. A player with no entry defaults to 0, giving a
   * large negative wait and a result of 0.
   */
  public long getRemainingCooldownSeconds(Player player) {
    if (player == null) {
      return 0L;
    }
    NRMConfig cfg = config;
    long cooldownSec =
        cfg != null && cfg.shopTeleport() != null
            ? Math.max(0L, cfg.shopTeleport().cooldownSeconds())
            : 0L;
    // A missing teleport section or non-positive cooldown disables the cooldown entirely.
    if (cooldownSec <= 0L) {
      return 0L;
    }
    long nowSec = Instant.now().getEpochSecond();
    long last = lastTeleportSec.getOrDefault(player.getUniqueId(), 0L);
    long wait = (last + cooldownSec) - nowSec;
    if (wait <= 0L) {
      // An expired entry is removed as a side effect of the query.
      lastTeleportSec.remove(player.getUniqueId());
      return 0L;
    }
    return wait;
  }

  /** Drop in-memory cooldown for a player. */
  public void forget(java.util.UUID playerId) {
    if (playerId == null) {
      return;
    }
    lastTeleportSec.remove(playerId);
  }

  /** Clear all in-memory teleport cooldowns and pending teleports. */
  public void shutdown() {
    lastTeleportSec.clear();
    pendingTeleports.clear();
  }

  /**
   * Checks run in a fixed order: enabled, listing, world, then the platform split. On the
   * synchronous path the money is withdrawn only after the target is found and the cooldown has
   * passed.
   */
  public TeleportResult teleport(Player player, String shopId) {
    NRMConfig cfg = config;
    if (cfg == null || cfg.shopTeleport() == null || !cfg.shopTeleport().enabled()) {
      return TeleportResult.DISABLED;
    }
    Listing listing = listings.byShopId(shopId).orElse(null);
    if (listing == null) {
      return TeleportResult.SHOP_NOT_FOUND;
    }
    World world = Bukkit.getWorld(listing.world());
    if (world == null) {
      return TeleportResult.WORLD_NOT_FOUND;
    }

    // Folia leaves before resolveTarget, which reads blocks on the calling thread.
    if (SchedulerCompat.isFolia()) {
      return teleportFolia(player, listing, world, cfg);
    }

    Location target = resolveTarget(world, listing.regionId()).orElse(null);
    if (target == null) {
      // A manual waypoint always yields a target, so a null here means either no region or no safe
      // spot; the second lookup tells them apart.
      if (listings.wg().regionById(world, listing.regionId()).isEmpty()) {
        return TeleportResult.REGION_NOT_FOUND;
      }
      return TeleportResult.NO_SAFE_LOCATION;
    }

    long nowSec = Instant.now().getEpochSecond();
    long cooldownSec = Math.max(0L, cfg.shopTeleport().cooldownSeconds());
    java.util.UUID playerId = player.getUniqueId();
    // Pruning first keeps the map bounded; removed entries are older than the cooldown, so the
    // check below is unaffected.
    pruneCooldowns(nowSec, cooldownSec);
    if (cooldownSec > 0L) {
      long last = lastTeleportSec.getOrDefault(playerId, 0L);
      long wait = (last + cooldownSec) - nowSec;
      if (wait > 0L) {
        return TeleportResult.COOLDOWN;
      }
    }

    double cost = Math.max(0.0, cfg.shopTeleport().cost());
    if (cost > 0.0) {
      EconomyProvider economy = listings.economy();
      if (economy == null || !economy.isAvailable()) {
        return TeleportResult.PAYMENT_UNAVAILABLE;
      }
      String chargeCurrency = resolveChargeCurrency(
          cfg.shopTeleport().currencyId(),
          listing.currencyId(),
          cfg.defaultCurrencyId());
      double bal = economy.balance(player, chargeCurrency);
      // The 1e-9 tolerance lets a balance of 4.9999999999 pay a cost of 5.
      if (bal + 1e-9 < cost) {
        return TeleportResult.INSUFFICIENT_FUNDS;
      }
      // A refused withdrawal is reported the same as too low a balance.
      if (!economy.withdraw(player, cost, chargeCurrency)) {
        return TeleportResult.INSUFFICIENT_FUNDS;
      }
    }

    // The cooldown is recorded as soon as the teleport is requested on this path.
    player.teleportAsync(target);
    if (cooldownSec > 0L) {
      lastTeleportSec.put(playerId, nowSec);
    } else {
      // With no cooldown configured, any old entry is cleared.
      lastTeleportSec.remove(playerId);
    }
    return TeleportResult.OK;
  }

  private void pruneCooldowns(long nowSec, long cooldownSec) {
    // Entries live at least an hour or four cooldowns, whichever is longer; cooldown 1800 gives a
    // TTL of 7200 seconds.
    long ttl = Math.max(3600L, cooldownSec * 4L);
    lastTeleportSec.entrySet().removeIf(e -> (nowSec - e.getValue()) > ttl);
  }

  /**
   * Returns immediately and reports the outcome by message. The region must exist even when a
   * manual waypoint is stored, and any positive cost is refused as PAYMENT_UNAVAILABLE on this
   * path.
   */
  private TeleportResult teleportFolia(
      Player player, Listing listing, World world, NRMConfig cfg) {
    ProtectedRegion region =
        listings.wg().regionById(world, listing.regionId()).orElse(null);
    if (region == null) {
      return TeleportResult.REGION_NOT_FOUND;
    }
    if (cfg.shopTeleport().cost() > 0.0) {
      return TeleportResult.PAYMENT_UNAVAILABLE;
    }
    if (getRemainingCooldownSeconds(player) > 0L) {
      return TeleportResult.COOLDOWN;
    }
    java.util.UUID playerId = player.getUniqueId();
    // If the player already has a pending teleport, the call returns STARTED without scheduling a
    // second one.
    if (!pendingTeleports.add(playerId)) {
      return TeleportResult.STARTED;
    }

    Optional<cc.garnorel.nrm.model.ShopWaypoint> manual =
        waypoints.get(world.getName(), listing.regionId());
    CompletableFuture<Optional<Location>> target;
    // A manual waypoint is used as stored, with no safety scan.
    if (manual.isPresent()) {
      cc.garnorel.nrm.model.ShopWaypoint wp = manual.get();
      target =
          CompletableFuture.completedFuture(
              Optional.of(
                  new Location(world, wp.x(), wp.y(), wp.z(), wp.yaw(), wp.pitch())));
    } else {
      double centerX =
          (region.getMinimumPoint().x() + (double) region.getMaximumPoint().x()) / 2.0;
      double centerZ =
          (region.getMinimumPoint().z() + (double) region.getMaximumPoint().z()) / 2.0;
      // Fixed side order +X, -X, +Z, -Z, unlike the spawn-based ordering of computeAutoOutside.
      List<double[]> sides =
          List.of(
              new double[] {region.getMaximumPoint().x() + OUTSIDE_OFFSET, centerZ},
              new double[] {region.getMinimumPoint().x() - OUTSIDE_OFFSET, centerZ},
              new double[] {centerX, region.getMaximumPoint().z() + OUTSIDE_OFFSET},
              new double[] {centerX, region.getMinimumPoint().z() - OUTSIDE_OFFSET});
      List<CompletableFuture<Optional<Location>>> probes = new ArrayList<>();
      for (double[] side : sides) {
        probes.add(
            probeFolia(
                world,
                region,
                centerX,
                centerZ,
                (int) Math.floor(side[0]),
                (int) Math.floor(side[1])));
      }
      // Waits for all four probes, then takes the first non-empty one in list order, so order sets
      // priority regardless of which finishes first. If any probe fails, allOf fails, thenApply is
      // skipped, and the failure reaches whenComplete as "no safe location".
      target =
          CompletableFuture.allOf(probes.toArray(CompletableFuture[]::new))
              .thenApply(
                  ignored ->
                      probes.stream()
                          .map(probe -> probe.getNow(Optional.empty()))
                          .flatMap(Optional::stream)
                          .findFirst());
    }

    target.whenComplete(
        (destination, failure) -> {
          // A disabled plugin cannot schedule tasks, so only the pending mark is cleared.
          if (!plugin.isEnabled()) {
            pendingTeleports.remove(playerId);
            return;
          }
          // Runs on the player's own entity scheduler; the third argument clears the pending mark
          // if the player is retired before the task runs.
          ScheduledTask task =
              player.getScheduler()
                  .run(
                      plugin,
                      scheduled -> {
                        if (failure != null || destination == null || destination.isEmpty()) {
                          pendingTeleports.remove(playerId);
                          player.sendMessage(I18n.t("§cNo safe teleport location could be found."));
                          return;
                        }
                        player
                            .teleportAsync(destination.get())
                            .whenComplete(
                                (success, teleportFailure) -> {
                                  // The pending mark is cleared when the teleport finishes,
                                  // whatever the result.
                                  pendingTeleports.remove(playerId);
                                  if (teleportFailure == null && Boolean.TRUE.equals(success)) {
                                    // The cooldown is recorded only after a confirmed successful
                                    // teleport.
                                    if (cfg.shopTeleport().cooldownSeconds() > 0) {
                                      lastTeleportSec.put(
                                          playerId, Instant.now().getEpochSecond());
                                    }
                                    SchedulerCompat.reply(
                                        plugin,
                                        player,
                                        I18n.t(
                                            "§aTeleported near §f"
                                                + listing.shopId()));
                                  } else {
                                    SchedulerCompat.reply(
                                        plugin, player, I18n.t("§cTeleport failed."));
                                  }
                                });
                      },
                      () -> pendingTeleports.remove(playerId));
          // A null task means nothing was scheduled, so the pending mark is cleared here too.
          if (task == null) {
            pendingTeleports.remove(playerId);
          }
        });
    return TeleportResult.STARTED;
  }

  /**
   * Loads the chunk asynchronously, generating it if needed, then on that chunk's region thread
   * scans upward for a safe stand outside the region. The future completes empty when nothing is
   * found, and exceptionally on a load or scheduling error. Chunk coordinates use an arithmetic
   * shift, so block -17 maps to chunk -2.
   */
  private CompletableFuture<Optional<Location>> probeFolia(
      World world, ProtectedRegion region, double centerX, double centerZ, int x, int z) {
    CompletableFuture<Optional<Location>> result = new CompletableFuture<>();
    world
        .getChunkAtAsync(x >> 4, z >> 4, true)
        .whenComplete(
            (chunk, failure) -> {
              if (failure != null) {
                result.completeExceptionally(failure);
                return;
              }
              try {
                SchedulerCompat.runAt(
                    plugin,
                    world,
                    x >> 4,
                    z >> 4,
                    () -> {
                      try {
                        int baseY =
                            Math.max(
                                world.getMinHeight() + 1,
                                world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES));
                        // Scans from the surface up to 12 blocks higher, capped so the head block
                        // stays in the world; baseY 64 checks 64 through 76.
                        for (int y = baseY; y <= Math.min(world.getMaxHeight() - 2, baseY + 12); y++) {
                          if (isSafeStand(world, x, y, z)
                              && !region.contains(BlockVector3.at(x, y, z))) {
                            result.complete(
                                Optional.of(
                                    toFacing(world, centerX, centerZ, x + 0.5, y, z + 0.5)));
                            return;
                          }
                        }
                        result.complete(Optional.empty());
                      } catch (Throwable ex) {
                        result.completeExceptionally(ex);
                      }
                    });
              } catch (Throwable ex) {
                result.completeExceptionally(ex);
              }
            });
    return result;
  }

  /**
   * Stores the waypoint under the given world name and region id, not under at's own world; it
   * only requires that at has a world. Storage exceptions propagate.
   */
  public boolean setWaypoint(String world, String regionId, Location at) {
    if (at == null || at.getWorld() == null) {
      return false;
    }
    waypoints.upsert(
        new cc.garnorel.nrm.model.ShopWaypoint(
            world,
            regionId,
            at.getX(),
            at.getY(),
            at.getZ(),
            at.getYaw(),
            at.getPitch(),
            Instant.now()));
    return true;
  }

  /**
   * Picks the listing whose region's XZ centre is nearest by squared horizontal distance, which
   * ranks the same as true distance. Listings without a region are skipped, and on a tie the
   * earlier listing is kept.
   */
  public Optional<Listing> findClosestListingInWorld(Location origin) {
    if (origin == null || origin.getWorld() == null) {
      return Optional.empty();
    }
    String worldName = origin.getWorld().getName();
    List<Listing> inWorld = listings.repo().listByWorld(worldName);
    if (inWorld.isEmpty()) {
      return Optional.empty();
    }
    Listing best = null;
    double bestDist = Double.MAX_VALUE;
    for (Listing listing : inWorld) {
      Optional<ProtectedRegion> regionOpt =
          listings.wg().regionById(origin.getWorld(), listing.regionId());
      if (regionOpt.isEmpty()) {
        continue;
      }
      ProtectedRegion region = regionOpt.get();
      double cx = (region.getMinimumPoint().x() + (double) region.getMaximumPoint().x()) / 2.0;
      double cz = (region.getMinimumPoint().z() + (double) region.getMaximumPoint().z()) / 2.0;
      double dx = origin.getX() - cx;
      double dz = origin.getZ() - cz;
      double d2 = dx * dx + dz * dz;
      if (d2 < bestDist) {
        bestDist = d2;
        best = listing;
      }
    }
    return Optional.ofNullable(best);
  }

  /**
   * A manual waypoint takes precedence and is returned unchecked; otherwise the automatic side
   * search runs if the region exists.
   */
  private Optional<Location> resolveTarget(World world, String regionId) {
    Optional<cc.garnorel.nrm.model.ShopWaypoint> manual = waypoints.get(world.getName(), regionId);
    if (manual.isPresent()) {
      cc.garnorel.nrm.model.ShopWaypoint wp = manual.get();
      return Optional.of(new Location(world, wp.x(), wp.y(), wp.z(), wp.yaw(), wp.pitch()));
    }
    Optional<ProtectedRegion> regionOpt = listings.wg().regionById(world, regionId);
    if (regionOpt.isEmpty()) {
      return Optional.empty();
    }
    ProtectedRegion region = regionOpt.get();
    return computeAutoOutside(world, regionId, region);
  }

  /**
   * Orders the four side candidates by the region centre's offset from spawn along its dominant
   * axis. For a centre at (100, 20) with spawn at (0, 0), dx=100 dominates and is non-negative, so
   * the order is maxX side, minX side, maxZ side, minZ side. The first candidate that yields a
   * location wins.
   */
  private Optional<Location> computeAutoOutside(World world, String regionId, ProtectedRegion region) {
    int minX = region.getMinimumPoint().x();
    int maxX = region.getMaximumPoint().x();
    int minZ = region.getMinimumPoint().z();
    int maxZ = region.getMaximumPoint().z();
    double centerX = ((double) minX + maxX) / 2.0;
    double centerZ = ((double) minZ + maxZ) / 2.0;

    Location spawn = world.getSpawnLocation();
    double dx = centerX - spawn.getX();
    double dz = centerZ - spawn.getZ();

    List<double[]> candidates = new ArrayList<>();
    if (Math.abs(dx) >= Math.abs(dz)) {
      if (dx >= 0) {
        candidates.add(new double[] {maxX + OUTSIDE_OFFSET, centerZ});
        candidates.add(new double[] {minX - OUTSIDE_OFFSET, centerZ});
      } else {
        candidates.add(new double[] {minX - OUTSIDE_OFFSET, centerZ});
        candidates.add(new double[] {maxX + OUTSIDE_OFFSET, centerZ});
      }
      candidates.add(new double[] {centerX, maxZ + OUTSIDE_OFFSET});
      candidates.add(new double[] {centerX, minZ - OUTSIDE_OFFSET});
    } else {
      if (dz >= 0) {
        candidates.add(new double[] {centerX, maxZ + OUTSIDE_OFFSET});
        candidates.add(new double[] {centerX, minZ - OUTSIDE_OFFSET});
      } else {
        candidates.add(new double[] {centerX, minZ - OUTSIDE_OFFSET});
        candidates.add(new double[] {centerX, maxZ + OUTSIDE_OFFSET});
      }
      candidates.add(new double[] {maxX + OUTSIDE_OFFSET, centerZ});
      candidates.add(new double[] {minX - OUTSIDE_OFFSET, centerZ});
    }

    for (double[] candidate : candidates) {
      Optional<Location> safe =
          findSafeLocation(world, regionId, centerX, centerZ, candidate[0], candidate[1]);
      if (safe.isPresent()) {
        return safe;
      }
    }
    return Optional.empty();
  }

  /**
   * First scans the candidate column upward from the surface. If that finds nothing, it checks
   * square rings of radius 1 to 4 around it, testing only each column's surface height. A spot
   * counts only if it passes isSafeStand and lies outside the region.
   */
  private Optional<Location> findSafeLocation(
      World world,
      String regionId,
      double centerX,
      double centerZ,
      double x,
      double z) {
    int bx = (int) Math.floor(x);
    int bz = (int) Math.floor(z);
    int baseY =
        Math.max(
            world.getMinHeight() + 1,
            world.getHighestBlockYAt(bx, bz, HeightMap.MOTION_BLOCKING_NO_LEAVES));

    for (int y = baseY; y <= Math.min(world.getMaxHeight() - 2, baseY + 12); y++) {
      if (isSafeStand(world, bx, y, bz)) {
        Location loc = toFacing(world, centerX, centerZ, bx + 0.5, y, bz + 0.5);
        if (!listings.wg().isInsideRegion(world, regionId, loc)) {
          return Optional.of(loc);
        }
      }
    }

    for (int r = 1; r <= 4; r++) {
      for (int ox = -r; ox <= r; ox++) {
        for (int oz = -r; oz <= r; oz++) {
          // Only ring perimeter cells are tested, since smaller rings already covered the
          // interior; ring r has 8r cells, 80 in total.
          if (Math.abs(ox) != r && Math.abs(oz) != r) {
            continue;
          }
          int tx = bx + ox;
          int tz = bz + oz;
          int ty =
              Math.max(
                  world.getMinHeight() + 1,
                  world.getHighestBlockYAt(tx, tz, HeightMap.MOTION_BLOCKING_NO_LEAVES));
          if (isSafeStand(world, tx, ty, tz)) {
            Location loc = toFacing(world, centerX, centerZ, tx + 0.5, ty, tz + 0.5);
            if (!listings.wg().isInsideRegion(world, regionId, loc)) {
              return Optional.of(loc);
            }
          }
        }
      }
    }

    return Optional.empty();
  }

  /**
   * Requires passable feet and head blocks over a solid block. The height bounds keep y-1 and y+1
   * inside the world.
   */
  private static boolean isSafeStand(World world, int x, int y, int z) {
    if (y <= world.getMinHeight() || y >= world.getMaxHeight() - 1) {
      return false;
    }
    Block feet = world.getBlockAt(x, y, z);
    Block head = world.getBlockAt(x, y + 1, z);
    Block below = world.getBlockAt(x, y - 1, z);
    return feet.isPassable() && head.isPassable() && below.getType().isSolid();
  }

  /**
   * Sets the facing horizontally toward the region centre; a near-zero vector, under 0.01 blocks
   * long, leaves the default direction.
   */
  private static Location toFacing(
      World world, double centerX, double centerZ, double x, double y, double z) {
    Location loc = new Location(world, x, y, z);
    Vector dir = new Vector(centerX - x, 0.0, centerZ - z);
    if (dir.lengthSquared() > 1.0E-4) {
      loc.setDirection(dir);
    }
    return loc;
  }

  /**
   * Priority is teleport config, then the listing's currency, then the global default; blank
   * counts as unset, and the empty string is returned when all are unset.
   */
  private static String resolveChargeCurrency(
      String configCurrencyId, String listingCurrencyId, String defaultCurrencyId) {
    if (configCurrencyId != null && !configCurrencyId.isBlank()) {
      return configCurrencyId;
    }
    if (listingCurrencyId != null && !listingCurrencyId.isBlank()) {
      return listingCurrencyId;
    }
    if (defaultCurrencyId != null && !defaultCurrencyId.isBlank()) {
      return defaultCurrencyId;
    }
    return "";
  }
}
