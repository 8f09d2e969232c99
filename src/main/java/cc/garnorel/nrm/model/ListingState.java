package cc.garnorel.nrm.model;

/**
 * The three listing states; Listing's helper methods test LISTED and ACTIVE.
 */
public enum ListingState {
    LISTED,
    ACTIVE,
    DISABLED
}
