/*
 * Immutable set of publishing choices: a target world plus the ids of a region template, flag
 * template and price plan, under the draft's own id. Each with method returns a new draft that
 * differs in exactly one field, so a wizard step can change one choice without touching the rest.
 */
package cc.garnorel.nrm.setup.wizard.draft;

public record PublishDraft(String id, String worldName, String regionTemplateId, String flagTemplateId, String pricePlanId) {
  public PublishDraft withWorld(String w){ return new PublishDraft(id, w, regionTemplateId, flagTemplateId, pricePlanId); }
  public PublishDraft withRegionTemplate(String rt){ return new PublishDraft(id, worldName, rt, flagTemplateId, pricePlanId); }
  public PublishDraft withFlagTemplate(String ft){ return new PublishDraft(id, worldName, regionTemplateId, ft, pricePlanId); }
  public PublishDraft withPricePlan(String pp){ return new PublishDraft(id, worldName, regionTemplateId, flagTemplateId, pp); }
}
