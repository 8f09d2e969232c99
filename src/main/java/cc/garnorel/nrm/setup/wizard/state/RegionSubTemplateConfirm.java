/*
 * Pairs a pending select or delete confirmation with its target id.
 */
package cc.garnorel.nrm.setup.wizard.state;

public record RegionSubTemplateConfirm(Action action, String id) {
    public enum Action {
        SELECT,
        DELETE,
        SELECT_AFTER_CREATE
    }
}
