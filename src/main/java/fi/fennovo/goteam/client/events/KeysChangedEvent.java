/*
 * Mutable carrier for one change in keys, holding key counts, gained and lost keys by id, where
 * they came from, and text and picture for display. Senders fill it through the setters or by
 * adding to the collections the getters return. Receivers call isEmpty() to tell whether anything
 * changed.
 */
package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.keys.Key;
import fi.fennovo.goteam.client.models.backend.keys.KeyGrant;
import fi.fennovo.goteam.client.utilities.MultiSet;

import java.util.HashMap;
import java.util.Map;

public class KeysChangedEvent {
	private String description;
	private String descriptionPictureUrl;
	/**
	 * These collections start empty rather than null, and the getters return these same objects,
	 * so edits through a getter change the event.
	 */
	private MultiSet<Long> gotKeysCounts = new MultiSet<>();
	private Map<Long, Key> gotKeys = new HashMap<>();
	private Map<Long, Key> lostKeys = new HashMap<>();
	/**
	 * Stays null until a sender sets a source.
	 */
	private KeyGrant.Type keysGainedFrom = null;
	private boolean showKeyGrantDialog = true;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescriptionPictureUrl() {
		return descriptionPictureUrl;
	}

	public void setDescriptionPictureUrl(String descriptionPictureUrl) {
		this.descriptionPictureUrl = descriptionPictureUrl;
	}

	public MultiSet<Long> getGotKeysCounts() {
		return gotKeysCounts;
	}

	public void setGotKeysCounts(MultiSet<Long> gotKeysCounts) {
		this.gotKeysCounts = gotKeysCounts;
	}

	public Map<Long, Key> getGotKeys() {
		return gotKeys;
	}

	public void setGotKeys(Map<Long, Key> gotKeys) {
		this.gotKeys = gotKeys;
	}

	public Map<Long, Key> getLostKeys() {
		return lostKeys;
	}

	public void setLostKeys(Map<Long, Key> lostKeys) {
		this.lostKeys = lostKeys;
	}

	public KeyGrant.Type getKeysGainedFrom() {
		return keysGainedFrom;
	}

	public void setKeysGainedFrom(KeyGrant.Type keysGainedFrom) {
		this.keysGainedFrom = keysGainedFrom;
	}

	public boolean getShowKeyGrantDialog() {
		return showKeyGrantDialog;
	}

	public void setShowKeyGrantDialog(boolean showKeyGrantDialog) {
		this.showKeyGrantDialog = showKeyGrantDialog;
	}

	/**
	 * True only when there are no key counts, gained keys or lost keys; the text, source and
	 * dialog flag are ignored. All three collections must be non-null here.
	 */
	public boolean isEmpty() {
		return gotKeysCounts.totalCount() == 0 && gotKeys.isEmpty() && lostKeys.isEmpty();
	}
}
