/*
 * Lifecycle states an auction record can carry, including NONE and CANCELLED.
 */
package cc.garnorel.nrm.model;

public enum AuctionState {
    NONE,
    ACTIVE,
    ENDED,
    CANCELLED
}
