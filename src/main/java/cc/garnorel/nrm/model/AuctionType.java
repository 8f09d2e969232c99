/*
 * The two kinds of auction a record can carry: INACTIVITY or OWNER_SALE.
 */
package cc.garnorel.nrm.model;

public enum AuctionType {
    INACTIVITY,
    OWNER_SALE
}
