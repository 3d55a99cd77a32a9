package fi.fennovo.goteam.client.network.operations;

import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.persistence.FileHandle;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.brivevo.androidutilslib.task.NetworkTask;

import java.util.ArrayList;
import java.util.List;

/** Model class for network operations */
public class NetworkOperation {
	/**
	 * Fields are set directly by callers before enqueueing. The defaults are GET, one try and 60
	 * 000 ms per try.
	 */
	public String url;
	public NetworkTask.HttpMethod method = NetworkTask.HttpMethod.GET;
	public String responseDataProperty;       //!< which value of the object to use
	public int tryCount = 1;
	/**
	 * 1 * 60 * 1000 = 60 000 ms, one minute per try.
	 */
	public int timeout = 1 * 60 * 1000;    //!< timeout in ms for each try
	public CallbackBlock<NetworkOperation> beforeExecute;

	public NetworkCallback   callback;     //!< what to do with request's result
	public Class      responseDataClass;              //!< target class

	public CallbackBlock<Integer>             progressCallback;

	public Object     requestData;          //!< data to be sent to server



	public List<PrerequisiteNetworkOperation> prerequisiteOperations; //!< operations to be done before the actual one

	/**
	 * The list is created on the first add, so prerequisiteOperations stays null until then and
	 * readers must allow for null. Duplicates are not filtered here.
	 */
	public void addPrerequisiteOperation(PrerequisiteNetworkOperation op) {
		if (prerequisiteOperations == null) {
			prerequisiteOperations = new ArrayList<PrerequisiteNetworkOperation>();
		}
		prerequisiteOperations.add(op);
	}

	public CallbackBlock.P1r<Object, String> decoder;

	public FileHandle targetFile;

	public Object _privateData;

}
