/*
 * Decides what a player may do with a shop listing. Each check denies a null listing, lets the
 * player whose UUID is the listing's owner through, and otherwise asks role. Role scans the shop's
 * member list for the player's role, returning null for non-members, so every role comparison then
 * fails.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.Member;
import cc.garnorel.nrm.model.MemberRole;
import cc.garnorel.nrm.store.repo.MemberRepository;

import java.util.UUID;

public final class AccessService {
    private final MemberRepository members;

    public AccessService(MemberRepository members) { this.members = members; }

    // null when the player is not a member of the shop
    public MemberRole role(String shopId, UUID player) {
        // This is a linear scan on each call, and with duplicate entries the first matching
        // member's role wins.
        for (Member m : members.list(shopId)) {
            if (m.uuid().equals(player)) return m.role();
        }
        return null;
    }
    public boolean canOpenManage(Listing listing, UUID player) {
        if (listing == null) return false;
        // The owner passes here even without any member record.
        if (listing.owner() != null && listing.owner().equals(player)) return true;
        MemberRole r = role(listing.shopId(), player);
        // Managers pass here too, and non-members get false because their role is null.
        return r == MemberRole.OWNER || r == MemberRole.MANAGER;
    }
    public boolean canEditMembers(Listing listing, UUID player) {
        if (listing == null) return false;
        if (listing.owner() != null && listing.owner().equals(player)) return true;
        MemberRole r = role(listing.shopId(), player);
        return r == MemberRole.OWNER || r == MemberRole.MANAGER;
    }
    public boolean canChangeRoles(Listing listing, UUID player) {
        if (listing == null) return false;
        if (listing.owner() != null && listing.owner().equals(player)) return true;
        // This is stricter than the checks above, since a MANAGER gets false here.
        return role(listing.shopId(), player) == MemberRole.OWNER;
    }
    public boolean canEditFlags(Listing listing, UUID player) {
        if (listing == null) return false;
        if (listing.owner() != null && listing.owner().equals(player)) return true;
        MemberRole r = role(listing.shopId(), player);
        return r == MemberRole.OWNER || r == MemberRole.MANAGER;
    }
    public boolean isOwner(Listing listing, UUID player) {
        if (listing == null) return false;
        if (listing.owner() != null && listing.owner().equals(player)) return true;
        // This matches canChangeRoles, so the shop's OWNER role counts as an owner alongside the
        // listing owner.
        return role(listing.shopId(), player) == MemberRole.OWNER;
    }
}
