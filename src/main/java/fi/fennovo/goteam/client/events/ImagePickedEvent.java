/*
 * Event pairing a FileHandle payload with a nullable element id.
 */
package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.persistence.FileHandle;

public class ImagePickedEvent extends PayloadAbstractEvent<FileHandle> {
	/**
	 * Stays null when the constructor is given null, so callers of getElementId() must handle a
	 * missing id.
	 */
	private Long mElementId = null;
	
	public ImagePickedEvent(FileHandle object, Long elementId) {
		super(object);
		mElementId = elementId;
	} 
	
	public Long getElementId() {
		return mElementId;
	}
}
