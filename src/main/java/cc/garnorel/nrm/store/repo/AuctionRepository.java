/*
 * Stores auction rows in nrm_auctions and appends bids to nrm_bids, with each call borrowing and
 * closing its own pooled connection from Database. upsertAuction inserts or overwrites the row for
 * a shop id. getAuction and listActiveAuctions read rows back and rebuild Auction values through
 * mapAuction. Instants are stored as whole epoch seconds, and every failure is rethrown as
 * RuntimeException with the cause attached.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.model.Auction;
import cc.garnorel.nrm.model.AuctionState;
import cc.garnorel.nrm.model.AuctionType;
import cc.garnorel.nrm.model.Bid;
import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class AuctionRepository {

    private final Database db;

    public AuctionRepository(Database db) {
        this.db = db;
    }

    /**
     * Uses MySQL ON DUPLICATE KEY UPDATE. When the insert hits an existing key, every column
     * except shop_id is overwritten with this call's values.
     */
    public void upsertAuction(Auction a) {
        // updated_at comes from the clock at write time, not from the Auction, so it records when
        // this row was last written.
        long now = java.time.Instant.now().getEpochSecond();

        String sqlMysql = "INSERT INTO nrm_auctions(shop_id,auction_type,seller_uuid,state,starts_at,ends_at,min_bid,highest_bid,highest_bidder,owner_confirm_deadline_sec,owner_returned_sec,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?) "
                + "ON DUPLICATE KEY UPDATE auction_type=VALUES(auction_type),seller_uuid=VALUES(seller_uuid),state=VALUES(state),starts_at=VALUES(starts_at),ends_at=VALUES(ends_at),min_bid=VALUES(min_bid),highest_bid=VALUES(highest_bid),highest_bidder=VALUES(highest_bidder),owner_confirm_deadline_sec=VALUES(owner_confirm_deadline_sec),owner_returned_sec=VALUES(owner_returned_sec),updated_at=VALUES(updated_at)";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sqlMysql)) {
            ps.setString(1, a.shopId());
            ps.setString(2, a.type().name());
            if (a.seller() == null) ps.setNull(3, Types.VARCHAR); else ps.setString(3, a.seller().toString());
            ps.setString(4, a.state().name());
            // Epoch seconds drop sub-second precision, so an instant 1000.9 seconds after the
            // epoch is stored and read back as 1000.
            ps.setLong(5, a.startsAt().getEpochSecond());
            ps.setLong(6, a.endsAt().getEpochSecond());
            // Nullable values are bound as typed SQL NULL, so mapAuction's getObject reads them
            // back as null rather than 0.
            if (a.minBid() == null) ps.setNull(7, Types.DOUBLE); else ps.setDouble(7, a.minBid());
            if (a.highestBid() == null) ps.setNull(8, Types.DOUBLE); else ps.setDouble(8, a.highestBid());
            if (a.highestBidder() == null) ps.setNull(9, Types.VARCHAR); else ps.setString(9, a.highestBidder().toString());
            if (a.ownerConfirmDeadlineSec() == null) ps.setNull(10, Types.BIGINT); else ps.setLong(10, a.ownerConfirmDeadlineSec());
            if (a.ownerReturnedSec() == null) ps.setNull(11, Types.BIGINT); else ps.setLong(11, a.ownerReturnedSec());
            ps.setLong(12, now);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed upsert auction", e);
        }
    }

    /**
     * Returns empty when no row matches the shop id. If a row matches, the first row is mapped.
     */
    public Optional<Auction> getAuction(String shopId) {
        String sql = "SELECT shop_id,auction_type,seller_uuid,state,starts_at,ends_at,min_bid,highest_bid,highest_bidder,owner_confirm_deadline_sec,owner_returned_sec,updated_at FROM nrm_auctions WHERE shop_id=?";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, shopId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return Optional.empty();
                return Optional.of(mapAuction(rs));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed get auction", e);
        }
    }

    /**
     * Возвращает только ACTIVE аукционы.
     */
    public List<Auction> listActiveAuctions() {
        List<Auction> out = new ArrayList<>();
        String sql = "SELECT shop_id,auction_type,seller_uuid,state,starts_at,ends_at,min_bid,highest_bid,highest_bidder,owner_confirm_deadline_sec,owner_returned_sec,updated_at FROM nrm_auctions WHERE state=?";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            // The state is compared as the enum name text, which is the form upsertAuction writes.
            ps.setString(1, AuctionState.ACTIVE.name());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(mapAuction(rs));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed list active auctions", e);
        }
        return out;
    }

    /**
     * Each call inserts a new row. The amount is stored as a double and createdAt as epoch
     * seconds.
     */
    public void insertBid(Bid b) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO nrm_bids(shop_id,bidder_uuid,amount,created_at) VALUES(?,?,?,?)")) {
            ps.setString(1, b.shopId());
            ps.setString(2, b.bidder().toString());
            ps.setDouble(3, b.amount());
            ps.setLong(4, b.createdAt().getEpochSecond());
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed insert bid", e);
        }
    }

    private Auction mapAuction(ResultSet rs) throws Exception {
        String shopId = rs.getString("shop_id");
        // колонка auction_type может отсутствовать или быть пустой — тогда INACTIVITY
        String typeRaw;
        try {
            typeRaw = rs.getString("auction_type");
        } catch (Exception ignored) {
            typeRaw = null;
        }
        AuctionType type;
        // An auction_type text that names no enum constant also falls back to INACTIVITY, because
        // valueOf throws and the catch handles it.
        try {
            type = (typeRaw == null || typeRaw.isBlank()) ? AuctionType.INACTIVITY : AuctionType.valueOf(typeRaw);
        } catch (Exception ignored) {
            type = AuctionType.INACTIVITY;
        }
        String sellerRaw;
        try {
            sellerRaw = rs.getString("seller_uuid");
        } catch (Exception ignored) {
            sellerRaw = null;
        }
        // A null or blank seller_uuid, or a column that cannot be read, gives a null seller.
        // Non-blank text must parse as a UUID or the read fails.
        UUID seller = (sellerRaw == null || sellerRaw.isBlank()) ? null : UUID.fromString(sellerRaw);

        // Unlike auction_type, state has no fallback. A null or unknown name throws, and the
        // caller wraps the exception in RuntimeException.
        AuctionState st = AuctionState.valueOf(rs.getString("state"));
        java.time.Instant startsAt = java.time.Instant.ofEpochSecond(rs.getLong("starts_at"));
        java.time.Instant endsAt = java.time.Instant.ofEpochSecond(rs.getLong("ends_at"));

        // getObject keeps SQL NULL as null. The casts require the driver to return Double for the
        // two bid columns and Long for the two deadline columns.
        Double minBid = (Double) rs.getObject("min_bid");
        Double highest = (Double) rs.getObject("highest_bid");
        String hb = rs.getString("highest_bidder");
        // Only SQL NULL maps to no bidder. Any other text must parse as a UUID.
        UUID highestBidder = hb == null ? null : UUID.fromString(hb);

        Long deadline = (Long) rs.getObject("owner_confirm_deadline_sec");
        Long ownerReturned = (Long) rs.getObject("owner_returned_sec");
        java.time.Instant updatedAt = java.time.Instant.ofEpochSecond(rs.getLong("updated_at"));

        return new Auction(
                shopId,
                type,
                seller,
                st,
                startsAt,
                endsAt,
                minBid,
                highest,
                highestBidder,
                deadline,
                ownerReturned,
                updatedAt
        );
    }
}
