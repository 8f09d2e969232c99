/*
 * Sub-lease states: ACTIVE, or waiting on the renter or on the landlord.
 */
package cc.garnorel.nrm.model;

public enum SubLeaseStatus {
    ACTIVE,
    PENDING_RENTER,
    PENDING_LANDLORD
}
