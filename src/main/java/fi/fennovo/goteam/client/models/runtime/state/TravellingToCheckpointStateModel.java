/*
 * Holds two event timers, one for hiding a hint and one for a transition, both null until set.
 */
package fi.fennovo.goteam.client.models.runtime.state;

import fi.fennovo.goteam.client.models.runtime.EventTimer;

/**
 * Model wrapping both hint and transition timers
 */
public class TravellingToCheckpointStateModel {
    /**
     * Readers get null for either timer until its setter runs, so a null check is needed before
     * use.
     */
    private EventTimer hintHideTimer = null;
    private EventTimer transitionTimer = null;

    public EventTimer getHintHideTimer() { return hintHideTimer; }
    public void setHintHideTimer(EventTimer value) { hintHideTimer = value; }

    public EventTimer getTransitionTimer() { return transitionTimer; }
    public void setTransitionTimer(EventTimer value) { transitionTimer = value; }
}
