/*
 * Grants and revokes a sub-lease tenant's access by pairing a WorldGuard region-membership change
 * with the shop's member roster. The WorldGuard step is skipped when the world is not loaded.
 * Roster exceptions are swallowed, so a storage failure never undoes or blocks the WorldGuard
 * change.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.Member;
import cc.garnorel.nrm.model.MemberRole;
import cc.garnorel.nrm.model.SubLease;
import cc.garnorel.nrm.model.SubLeaseRegion;
import cc.garnorel.nrm.store.repo.MemberRepository;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import java.time.Instant;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public final class SubLeaseAccessService {

  private final Plugin plugin;
  private final MemberRepository members;
  private final WorldGuardFacade wg;

  public SubLeaseAccessService(
      Plugin plugin, MemberRepository members, WorldGuardFacade wg) {
    this.plugin = plugin;
    this.members = members;
    this.wg = wg;
  }

  /** WorldGuard add + roster member for tenant access on sub-leased area. */
  public void addTenantAccess(SubLeaseRegion sr, String shopId, UUID tenant) {
    if (sr == null || tenant == null) {
      return;
    }
    // An unloaded world skips the WorldGuard add, but the tenant is still added to the roster as
    // MEMBER.
    World w = plugin.getServer().getWorld(sr.world());
    if (w != null) {
      wg.addMember(w, sr.regionId(), tenant);
    }
    try {
      members.upsert(new Member(shopId, tenant, MemberRole.MEMBER, Instant.now()));
    } catch (Exception ignored) {
      // failures are ignored
    }
  }

  public void removeTenantAccess(
      SubLease s, Listing l, SubLeaseRegion sr) {
    if (s == null) {
      return;
    }
    // Region and world come from the sub-lease region when given, else from the listing; with
    // neither, only the roster removal runs.
    String regionId =
        sr != null ? sr.regionId() : (l != null ? l.regionId() : null);
    String worldName =
        sr != null ? sr.world() : (l != null ? l.world() : null);
    if (regionId != null && worldName != null) {
      World w = plugin.getServer().getWorld(worldName);
      if (w != null) {
        wg.removeMember(w, regionId, s.tenant());
      }
    }
    try {
      members.remove(s.shopId(), s.tenant());
    } catch (Exception ignored) {
      // failures are ignored
    }
  }
}
