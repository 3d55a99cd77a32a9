package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.protocols.Descriptive;

/**
 * This only exists for the compatibility with CheckPointPickingPanel::setListener.
 * NOTE THAT the CheckPointPickingPanel doesn't work in the current implementation
 * of NewRouePlan presenter.
 *
 */
public class DEPRECATED_DescriptionSelectedEvent extends PayloadAbstractEvent<Descriptive> {
	
	/**
	 * The Descriptive argument becomes the payload unchanged, so getObject returns that same
	 * reference.
	 */
	public DEPRECATED_DescriptionSelectedEvent(Descriptive mArg) {
		super(mArg);
	}

}
