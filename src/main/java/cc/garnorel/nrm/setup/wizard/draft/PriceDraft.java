/*
 * Immutable price settings for one plan, where each with method returns a copy with one field
 * replaced and the others kept.
 */
package cc.garnorel.nrm.setup.wizard.draft;

import cc.garnorel.nrm.model.ListingMode;

public record PriceDraft(String planId, double buy, double rent, long rentPeriodSec, ListingMode mode) {
  public PriceDraft withMode(ListingMode m){ return new PriceDraft(planId, buy, rent, rentPeriodSec, m); }
  public PriceDraft withBuy(double v){ return new PriceDraft(planId, v, rent, rentPeriodSec, mode); }
  public PriceDraft withRent(double v){ return new PriceDraft(planId, buy, v, rentPeriodSec, mode); }
  /**
   * Days below 1 become 1 and are stored as seconds: withDays(3) gives 259200, while withDays(0)
   * or a negative count gives 86400.
   */
  public PriceDraft withDays(int days){ return new PriceDraft(planId, buy, rent, Math.max(1, days) * 86_400L, mode); }
}
