/*
 * Adds preemptive HTTP Basic auth to every operation this engine runs, prerequisites included.
 */
package fi.fennovo.goteam.client.network.engines;

import fi.fennovo.goteam.client.network.operations.NetworkOperation;
import fi.brivevo.androidutilslib.context.WorkContext;
import fi.brivevo.androidutilslib.task.NetworkTask;

public abstract class LoginNetworkEngine extends NetworkEngine {

	public LoginNetworkEngine(WorkContext workContext) {
		super(workContext);
	}

	/**
	 * Returns a plain operation; the auth comes from the hook below, not from anything set here.
	 */
	protected NetworkOperation loginRequiringOperation() {
		NetworkOperation op = new NetworkOperation();
		return op;
	}

	@Override
	protected void beforeExecuteOperation(NetworkOperation op) {
		super.beforeExecuteOperation(op);
		// The cast relies on executeOperation assigning PrivateData before it calls this hook.
		PrivateData data = (PrivateData) op._privateData;
		data.task.setHttpAuth("client", "YOUR_HTTP_AUTH_PASSWORD", NetworkTask.PreAuth.Basic);
	}

}
