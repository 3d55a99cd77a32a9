package fi.fennovo.goteam.client.events;

/**
 * This event is fired when a video is successfully recorded. The payload is the name of the result
 * file.
 */
public class VideoRecordedEvent extends PayloadAbstractEvent<String> {
	/**
	 * Boxed element id, null by default, so callers may pass null; check before unboxing.
	 */
	private Long mElementId = null;
	
	public VideoRecordedEvent(String object, Long elementId) {
		super(object);
		mElementId = elementId;
	}
	
	public Long getElementId() {
		return mElementId;
	}
}
