/*
 * Extends CallbackBlock with a slot for a network error. Producers call setError before call, and
 * receivers check hasError inside call. Static helpers adapt a callback to another type or to a
 * promise.
 */
package fi.fennovo.goteam.client.network;

import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.utilities.Promise;

public abstract class NetworkCallback<T> extends CallbackBlock<T> {
	private NetworkError mError = null;

	public NetworkError getError() {
		return mError;
	}

	public boolean hasError() {
		return mError != null;
	}

	public void setError(NetworkError error) {
		mError = error;
	}

	/**
	 * The wrapper copies its own error into this callback and then forwards the argument through
	 * callUnchecked, so an error set on the wrapper reaches the original.
	 */
	public <Dst> NetworkCallback<Dst> cast() {
		final NetworkCallback<T> callback1 = this;
		NetworkCallback<Dst> callback2 = new NetworkCallback<Dst>() {
			@Override
			public void call(Dst arg) {
				callback1.setError(getError());
				callback1.callUnchecked(arg);
			}
		};
		return callback2;
	}

	/**
	 * An error rejects the deferred with the NetworkError; otherwise the deferred resolves with
	 * the argument.
	 */
	public static <T> NetworkCallback<T> forDeferred(final Promise.Deferred deferred) {
		return new NetworkCallback<T>() {
			@Override
			public void call(T arg) {
				if (hasError()) {
					deferred.reject(getError());
				} else {
					deferred.resolve(arg);
				}
			}
		};
	}

	public static abstract class Converting<Src, Dst> extends NetworkCallback<Src> {
		private NetworkCallback<Dst> mCallback;

		public Converting(NetworkCallback<Dst> callback) {
			mCallback = callback;
		}

		@Override
		public void call(Src arg) {
			// On error, convert is skipped and the target receives null together with the error.
			// On success, the target's error is cleared first.
			if (hasError()) {
				mCallback.setError(getError());
				mCallback.call(null);
			} else {
				mCallback.setError(null);
				mCallback.call(convert(arg));
			}
		}

		protected abstract Dst convert(Src src);
	}
}
