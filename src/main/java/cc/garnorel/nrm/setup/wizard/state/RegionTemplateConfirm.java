package cc.garnorel.nrm.setup.wizard.state;

/**
 * Result payload produced when the user resolves a template confirm outcome.
 */
public record RegionTemplateConfirm(Action action, String id) {
    /**
     * Outcome chosen by the user; applies to the template named by id.
     */
    public enum Action { SELECT, DELETE, SELECT_AFTER_CREATE }
}
