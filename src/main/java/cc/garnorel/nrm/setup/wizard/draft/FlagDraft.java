/*
 * Immutable value carrying only the id of a flag draft.
 */
package cc.garnorel.nrm.setup.wizard.draft;

public record FlagDraft(String id) {}
