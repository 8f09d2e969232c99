package cc.garnorel.nrm.model;

/**
 * Sale modes for a listing; BOTH permits both buying and renting, as allowsBuy and allowsRent
 * show.
 */
public enum ListingMode {
    BUY,
    RENT,
    BOTH;

    public boolean allowsBuy() {
        return this == BUY || this == BOTH;
    }

    public boolean allowsRent() {
        return this == RENT || this == BOTH;
    }
}
