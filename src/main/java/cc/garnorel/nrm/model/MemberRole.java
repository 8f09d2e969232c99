/*
 * The four roles a shop member can hold, from OWNER to RENTER.
 */
package cc.garnorel.nrm.model;

public enum MemberRole {
    OWNER,
    MANAGER,
    MEMBER,
    RENTER
}
