/*
 * Marker event with no fields, so its class alone carries the meaning.
 */
package fi.fennovo.goteam.client.events;

public class ActivityFinishingTaskButtonClickedEvent {

}
