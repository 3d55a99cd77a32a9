package fi.fennovo.goteam.client.network.engines;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.NetworkError;
import fi.fennovo.goteam.client.network.operations.NetworkOperation;
import fi.fennovo.goteam.client.network.operations.PrerequisiteNetworkOperation;
import fi.brivevo.androidutilslib.context.WorkContext;
import fi.brivevo.androidutilslib.task.DownloadTask;
import fi.brivevo.androidutilslib.task.NetworkTask;
import fi.brivevo.androidutilslib.task.TextTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs NetworkOperations with at most mConcurrency normal operations started from the queue, and
 * runs their prerequisites first. All queue state is touched only on the main thread.
 */
public class NetworkEngine {

	static final Handler sHandler = new Handler(Looper.getMainLooper());
	/**
	 * Static: a global prerequisite finished by any engine instance counts for all instances.
	 * Values are the prerequisite's result data.
	 */
	static final Map<String, Object> sGlobalFinishedPrerequisiteOperations = new HashMap<String, Object>();

	private final WorkContext mWorkContext;
	private final int mConcurrency;

	private final Map<String, Object> mFinishedPrerequisiteOperations;

	private final List<NetworkOperation> mRunningOperations;
	private final List<NetworkOperation> mPendingOperations;

	public static class PrivateData {
		final NetworkTask task;
		Runnable timeoutWatchdog;

		PrivateData(NetworkTask task) {
			this.task = task;
		}
	}

	/** Create a NetworkEngine with default concurrency. **/
	public NetworkEngine(WorkContext workContext) {
		// Default of four concurrent operations.
		this(workContext, 4);
	}

	/** Create a NetworkEngine with custom concurrency. **/
	public NetworkEngine(WorkContext workContext, int concurrency) {
		mWorkContext = workContext;
		mConcurrency = concurrency;
		mFinishedPrerequisiteOperations = new HashMap<String, Object>();
		mRunningOperations = new ArrayList<NetworkOperation>();
		mPendingOperations = new ArrayList<NetworkOperation>();
	}

	/** Request NetworkEngine to run a NetworkOperation. */
	public void enqueueNetworkOperation(final NetworkOperation operation) {
		// Already on the main thread: enqueue directly, keeping order with other main-thread
		// calls.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			doEnqueueNetworkOperation(operation);
			return;
		}
		// Queue handling always happens on the main thread.
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				doEnqueueNetworkOperation(operation);
			}
		});
	}

	/** Internal method of enqueuing a NetworkOperation, always runs on UI thread. **/
	private void doEnqueueNetworkOperation(NetworkOperation operation) {
		mPendingOperations.add(operation);
		tryExecuteNextOperation();
	}

	/** Cancel all running or pending NetworkOperations. */
	public void cancelAllOperations() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			doCancelAllOperations();
			return;
		}
		// Queue handling always happens on the main thread.
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				doCancelAllOperations();
			}
		});
	}

	/** Internal method to cancel all tasks, always runs on UI thread. **/
	private void doCancelAllOperations() {
		mPendingOperations.clear();
		// Nulling the callback means cancelled operations never report back to their callers.
		for (NetworkOperation op : mRunningOperations) {
			PrivateData data = (PrivateData)op._privateData;
			data.task.cancel();
			op._privateData = null;
			op.callback = null;
		}
		mRunningOperations.clear();
	}

	/** Hook method for NetworkEngine subclasses to be called before a request is started. **/
	protected void beforeExecuteOperation(NetworkOperation op) {
	}

	/** Hook method for NetworkEngine subclasses to be called after request has finished. **/
	protected void operationSucceeded(NetworkOperation op, Object result) {
	}

	/** Hook method for NetworkEngine subclasses to be called when a request has fatally failed. **/
	protected void operationFailed(NetworkOperation op, NetworkError error) {
	}

	/** Execute next pending operation if the runningOperations size is under the concurrency limit. **/
	private void tryExecuteNextOperation() {
		// Starts at most one operation per call. Each completion calls this again, which keeps the
		// queue draining.
		if (mRunningOperations.size() >= mConcurrency) {
			return;
		}
		if (mPendingOperations.size() > 0) {
			executeNextOperation();
		}
	}

	/** Execute the next pending operation. **/
	private void executeNextOperation() {
		// FIFO: the head of the queue is taken.
		NetworkOperation nextOp = mPendingOperations.get(0);
		PrerequisiteNetworkOperation nextPreOp = nextPrerequisiteOperationForOperation(nextOp);
		// Removed whether it runs now or waits on a prerequisite. A waiting operation returns to
		// the queue only through the prerequisite's callback.
		mPendingOperations.remove(nextOp);
		if (nextPreOp != null) {
			executePrerequisiteOperation(nextPreOp, nextOp);
		} else {
			executeOperation(nextOp);
		}
	}

	/** Get next unfinished prerequisite of operation. **/
	private PrerequisiteNetworkOperation nextPrerequisiteOperationForOperation(NetworkOperation op) {
		// Only the first unfinished prerequisite is returned. Later ones are found when the
		// operation is re-queued.
		if (op.prerequisiteOperations == null || op.prerequisiteOperations.size() <= 0) {
			return null;
		}
		for (PrerequisiteNetworkOperation preOp : op.prerequisiteOperations) {
			if (isPrerequisiteOperationFinished(preOp))
				continue;
			return preOp;
		}
		return null;
	}

	/** Try to execute operation for prerequisite. **/
	private void executePrerequisiteOperation(PrerequisiteNetworkOperation preOp, NetworkOperation op) {
		PrerequisiteNetworkOperation runningOperation = null;
		// indexOf matches by equals, so sharing a running prerequisite depends on
		// PrerequisiteNetworkOperation's equals.
		int indexOf = mRunningOperations.indexOf(preOp);
		if (indexOf != -1) {
			runningOperation = (PrerequisiteNetworkOperation) mRunningOperations.get(indexOf);
		}
		if (runningOperation != null) {
			// Already running, attach current operation to the prerequisite
			// operation's callback.
			attachOperationToPrerequisiteOperation(op, runningOperation);
		} else {
			// Prerequisite operation is not running, start it, and attach
			// operations to it callback.
			doExecutePrerequisiteOperationForOperation(preOp, op);
		}
	}

	/** Prerequisite operation is already running. Add the operation to pre-op's pending operations. **/
	private void attachOperationToPrerequisiteOperation(final NetworkOperation op, PrerequisiteNetworkOperation preOp) {
		// Each attach wraps the previous callback. The prerequisite is marked finished and its own
		// callback runs first, then attached operations are re-queued in attach order.
		final NetworkCallback oldCallback = preOp.callback;
		preOp.callback = new NetworkCallback() {
			@Override
			public void call(Object data) {
				if (oldCallback != null) {
					oldCallback.setError(getError());
					oldCallback.callUnchecked(data);
				}
				// A failed prerequisite fails the attached operation too.
				if (hasError()) {
					handleErrorForOperation(getError(), op);
				} else {
					// Re-queued at the tail. On the next pass the finished prerequisite is
					// skipped.
					mPendingOperations.add(op);
					tryExecuteNextOperation();
				}
			}
		};
	}

	/** Cause the prerequisite operation to start running. **/
	private void doExecutePrerequisiteOperationForOperation(final PrerequisiteNetworkOperation prerequisiteOperation, final NetworkOperation op) {
		final NetworkCallback oldCallback = prerequisiteOperation.callback;
		prerequisiteOperation.callback = new NetworkCallback() {
			@Override
			public void call (Object data) {
				// Must be marked finished before attached operations are re-queued, or they would
				// start the prerequisite again.
				if (!hasError()) {
					setPrerequisiteOperationFinished(prerequisiteOperation, data);
				}
				if (oldCallback != null) {
					oldCallback.setError(getError());
					oldCallback.callUnchecked(data);
				}
			}
		};
		attachOperationToPrerequisiteOperation(op, prerequisiteOperation);
		// The prerequisite bypasses the pending queue and does not wait for a free concurrency
		// slot.
		executeOperation(prerequisiteOperation);
	}

	/** Called if operation has finished successfully. **/
	private void handleSuccessForOperation(final NetworkOperation op, String stringData) {
		Log.d("GoTeam", "success: " + op.url);
		Object data = null;
		try {
			// Precedence: targetFile, then decoder, then responseDataClass, then the raw string.
			if (op.targetFile != null) {
				data = op.targetFile;
			} else if (op.decoder != null) {
				data = op.decoder.call(stringData);
			} else if (op.responseDataClass != null) {
				JsonNode json = Helpers.toObject(stringData);
				if (op.responseDataProperty != null) {
					// A missing property leaves json null. The exception that follows is reported
					// as NetworkError(-2).
					json = json.get(op.responseDataProperty);
				}
				if (json.isArray()) {
					data = Helpers.toObjectList(json, op.responseDataClass);
				} else {
					data = Helpers.toObject(json, op.responseDataClass);
				}
			} else {
				data = stringData;
			}
		} catch (Exception e) {
			// Any parse or decode failure becomes NetworkError(-2), and no data is delivered.
			handleErrorForOperation(new NetworkError(-2), op);
			return;
		}
		operationSucceeded(op, data);
		if (op.callback != null) {
			// Interpret success as null NetworkError.
			op.callback.setError(null);
			op.callback.callUnchecked(data);
		}
		// Clearing these makes a later watchdog firing a no-op for this operation.
		op.callback = null;
		op._privateData = null;
		mRunningOperations.remove(op);
		tryExecuteNextOperation();
	}

	/** Called if operation failed or was canceled. **/
	private void handleErrorForOperation(NetworkError error, final NetworkOperation op) {
		// Also used for attached operations that never ran. For them, removal from
		// mRunningOperations does nothing.
		Log.d("GoTeam", "failed: " + op.url + " --> " + error.getHttpStatusCode());
		operationFailed(op, error);
		if (op.callback != null) {
			op.callback.setError(error);
			op.callback.callUnchecked(null);
		}
		op.callback = null;
		op._privateData = null;
		mRunningOperations.remove(op);
		tryExecuteNextOperation();
	}

	/** Check whether prerequisite operation has marked as finished. **/
	private boolean isPrerequisiteOperationFinished(PrerequisiteNetworkOperation prerequisiteOperation) {
		return prerequisiteOperation.isGlobal ?
				sGlobalFinishedPrerequisiteOperations.containsKey(prerequisiteOperation.prerequisiteId) :
				mFinishedPrerequisiteOperations.containsKey(prerequisiteOperation.prerequisiteId);
	}

	/** Mark prerequisite as finished. **/
	private void setPrerequisiteOperationFinished(PrerequisiteNetworkOperation prerequisiteOperation, Object data) {
		if (prerequisiteOperation.isGlobal) {
			sGlobalFinishedPrerequisiteOperations.put(prerequisiteOperation.prerequisiteId, data);
		} else {
			mFinishedPrerequisiteOperations.put(prerequisiteOperation.prerequisiteId, data);
		}
	}

	/** Do the actual network magic with runningOperations etc. Run on UI thread only. **/
	private void executeOperation(final NetworkOperation op) {
		if (op.beforeExecute != null) {
			op.beforeExecute.call(op);
		}
		NetworkTask task;
		if (op.targetFile != null) {
			task = new DownloadTask(mWorkContext, op.url, op.targetFile.getFile()) {
				@Override
				protected void onFinish() {
					handleSuccessForOperation(op, null);
				}
				@Override
				protected void onDownloadBytes() {
					restartTimeoutWatchdog(op);
				}
				@Override
				protected void onError() {
					handleErrorForOperation(new NetworkError(this.getHttpStatusCode()), op);
				}
				@Override
				protected void onProgress(int i) {
					if (op.progressCallback != null) {
						op.progressCallback.call(i);
					}
				}
			};
		} else {
			task = new TextTask(mWorkContext, op.url) {
				@Override
				protected void onFinishText(String s) {
					handleSuccessForOperation(op, s);
				}
				@Override
				protected void onDownloadBytes() {
					restartTimeoutWatchdog(op);
				}
				@Override
				protected void onError() {
					handleErrorForOperation(new NetworkError(this.getHttpStatusCode()), op);
				}
				@Override
				protected void onProgress(int i) {
					if (op.progressCallback != null) {
						op.progressCallback.call(i);
					}
				}
			};
		}
		if (op.requestData != null) {
			Helpers.addPost(task, op.requestData);
		}
		task.setHttpMethod(op.method);
		task.setTryCount(op.tryCount);
		// Task-level timeout of 30 s. It is separate from the watchdog, which uses op.timeout.
		task.setTimeout(30 * 1000);
		// Must be set before beforeExecuteOperation, which reads it in LoginNetworkEngine.
		op._privateData = new PrivateData(task);
		beforeExecuteOperation(op);
		Log.d("GoTeam", "running operation: " + op.url);
		mRunningOperations.add(op);
		task.startParallel();
		// Armed after the start, and restarted on every chunk of received bytes.
		restartTimeoutWatchdog(op);
	}

	private void restartTimeoutWatchdog(NetworkOperation op) {
		PrivateData privateData = (PrivateData)op._privateData;
		if (privateData == null)
			return;
		if (privateData.timeoutWatchdog == null) {
			privateData.timeoutWatchdog = createTimeoutWatchdog(op);
		} else {
			// The pending post is removed before reposting, so at most one watchdog is scheduled
			// per operation.
			sHandler.removeCallbacks(privateData.timeoutWatchdog);
		}
		sHandler.postDelayed(privateData.timeoutWatchdog, op.timeout);
	}

	private Runnable createTimeoutWatchdog(final NetworkOperation op) {
		return new Runnable() {
			@Override
			public void run() {
				if (op._privateData == null) {
					return;
				}
				PrivateData data = (PrivateData)op._privateData;
				Log.d("GoTeam", "forced timeout for request " + data.task.getFullUrl());
				data.task.cancel();
				// NetworkError(0) marks a forced timeout.
				handleErrorForOperation(new NetworkError(0), op);
			}
		};
	}

}
