package fi.fennovo.goteam.client.models.runtime.view;

/**
 * Parent class to all view models.
 */
public class ViewModel {
    /**
     * Holds no state of its own; subclasses define their fields.
     */
    public ViewModel() {}
}
