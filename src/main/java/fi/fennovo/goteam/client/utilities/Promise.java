package fi.fennovo.goteam.client.utilities;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/*
Alternative to traditional listener, callback, and threading strategies, which is based on promise objects.

A promise is an object on which one or more callbacks can be registered while the promise is in pending state.
When some event happens, the pending promise moves to either fulfilled or rejected state. All callbacks registered on that
promise are then executed.

Callback can also return object, which can be of following type:
- promise, which is waited before moving to final state
- other object, which is used as the new promise value

Promise contains two callback methods:
- then: this is run when the promise is moved to fulfilled state
- error: this is run when the promise is moved to rejected state

 */
public class Promise {

    /**
     * The return value becomes the next promise's value. Returning a Promise makes the next one
     * wait for it, and a thrown Throwable rejects it.
     */
    public static interface Callback<T> {
        Object run(T val);
    }

    /**
     * Handle for settling a promise from outside. Only the first resolve or reject that runs on
     * the main thread takes effect, and later calls are ignored.
     */
    public static class Deferred {
        public final Promise promise;
        private Deferred(Promise promise) {
            this.promise = promise;
        }
        public void resolve(Object val) {
            promise.resolve_(val);
        }
        public void reject(Object val) {
            promise.reject_(val);
        }
    }

    private enum State { Pending, Fulfilled, Rejected }

    /**
     * Every state change is posted here, so callbacks always run on the main thread and never
     * inside the resolve or reject call itself.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final ArrayList<Promise> children = new ArrayList<>();
    private State state;
    private Object value;
    private Callback fulfillCallback;
    private Callback rejectCallback;
    /**
     * Set by the first settle attempt, even while a returned promise is still being awaited, so a
     * later resolve or reject cannot overtake it.
     */
    private boolean moveToStateCalled = false;

    private Promise(Callback fulfillCallback, Callback rejectCallback) {
        state = State.Pending;
        this.fulfillCallback = fulfillCallback;
        this.rejectCallback = rejectCallback;
    }

    /*
    Create deferred promise, to which caller can itself order the fulfilled or rejected state.
     */
    public static Deferred defer() {
        return new Deferred(new Promise(null, null));
    }

    /*
    Create promise that is fulfilled with the given value.
     */
    public static Promise resolve(Object val) {
        Promise promise = new Promise(null, null);
        // The state change goes through a post, so the returned promise still reports pending
        // until the main looper runs it.
        promise.resolve_(val);
        return promise;
    }

    /*
    Create promise that is rejected with the given value.
     */
    public static Promise reject(Object val) {
        Promise promise = new Promise(null, null);
        promise.reject_(val);
        return promise;
    }

    /*
    Create promise that is automatically fulfilled after given delay.
     */
    public static Promise delay(long ms) {
        final Promise promise = new Promise(null, null);
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                promise.resolve_(null);
            }
        }, ms);
        return promise;
    }

    /*
    Wait for all given promises or values and fulfill with their values as a list, or reject
    with the first error.
     */
    public static Promise all(Object ... args) {
        final List<Object> promisesOrValues;
        // A single List argument is taken as the whole input instead of as one value.
        if (args.length == 1 && (args[0] instanceof List)) {
            promisesOrValues = (List<Object>)args[0];
        } else {
            promisesOrValues = Arrays.asList(args);
        }
        final Promise allPromise = new Promise(null, null);
        // Results are keyed by input position, so the list keeps input order whatever order the
        // promises settle in.
        final TreeMap<Integer, Object> results = new TreeMap<>();
        if (promisesOrValues.size() == 0) {
            allPromise.resolve_(new ArrayList<>());
        } else {
            for (int i = 0; i < promisesOrValues.size(); i++) {
                final int index = i;
                if (promisesOrValues.get(i) instanceof Promise) {
                    Promise promise = (Promise) promisesOrValues.get(i);
                    promise
                            .then(new Callback() {
                                @Override
                                public Object run(Object val) {
                                    results.put(index, val);
                                    if (results.size() == promisesOrValues.size()) {
                                        allPromise.resolve_(new ArrayList<>(results.values()));
                                    }
                                    return null;
                                }
                            })
                            .error(new Callback() {
                                @Override
                                public Object run(Object val) {
                                    // The first rejection wins. Later rejections and fulfillments
                                    // are dropped by the settle-once guard.
                                    allPromise.reject_(val);
                                    return null;
                                }
                            });
                } else {
                    results.put(index, promisesOrValues.get(i));
                    if (results.size() == promisesOrValues.size()) {
                        allPromise.resolve_(new ArrayList<>(results.values()));
                    }
                }
            }
        }
        return allPromise;
    }

    synchronized public Promise then(Promise.Callback callback) {
        Promise promise = new Promise(callback, null);
        // While pending, the child is settled later from commitState. When already settled, it
        // is scheduled with the stored value, and a rejection passes on to it.
        if (state == State.Pending) {
            children.add(promise);
        } else if (state == State.Fulfilled) {
            promise.resolve_(value);
        } else {
            promise.reject_(value);
        }
        return promise;
    }

    synchronized public Promise error(Promise.Callback callback) {
        Promise promise = new Promise(null, callback);
        if (state == State.Pending) {
            children.add(promise);
        } else if (state == State.Rejected) {
            promise.reject_(value);
        } else {
            promise.resolve_(value);
        }
        return promise;
    }

    /**
     * Replaces a fulfilled value with val. Rejections pass through unchanged.
     */
    synchronized public Promise thenReturn(final Object val) {
        return then(new Callback() {
            @Override
            public Object run(Object _val) {
                return val;
            }
        });
    }

    public boolean isPending() {
        return state == State.Pending;
    }

    public boolean isFulfilled() {
        return state == State.Fulfilled;
    }

    public boolean isRejected() {
        return state == State.Rejected;
    }

    public Object getValue() {
        return value;
    }

    private void resolve_(final Object val) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                moveToState(State.Fulfilled, val);
            }
        });
    }

    private void reject_(final Object val) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                moveToState(State.Rejected, val);
            }
        });
    }

    private void moveToState(State newState, Object newValue) {
        if (!moveToStateCalled) {
            moveToStateCalled = true;
            moveToStateImpl(newState, newValue);
        }
    }

    private void moveToStateImpl(State newState, Object newValue) {
        // A promise given as the value is awaited first. Its outcome then goes through this
        // promise's callback as if it had been passed directly.
        if (newValue instanceof Promise) {
            Promise promise =  (Promise)newValue;
            promise.then(new Callback() {
                @Override
                public Object run(Object val) {
                    moveToStateImpl(State.Fulfilled, val);
                    return null;
                }
            }).error(new Callback() {
                @Override
                public Object run(Object val) {
                    moveToStateImpl(State.Rejected, val);
                    return null;
                }
            });
        } else {
            Callback callback = newState == State.Fulfilled ? fulfillCallback : rejectCallback;
            // Both callbacks are dropped so neither can run a second time.
            fulfillCallback = null;
            rejectCallback = null;
            if (callback != null) {
                try {
                    newValue = callback.run(newValue);
                } catch (Throwable e) {
                    commitState(State.Rejected, e);
                    return;
                }
            }
            // A promise returned by the callback is adopted as it settles, without running the
            // callback again.
            if (newValue instanceof Promise) {
                Promise promise = (Promise)newValue;
                promise.then(new Callback() {
                    @Override
                    public Object run(Object val) {
                        commitState(State.Fulfilled, val);
                        return null;
                    }
                }).error(new Callback() {
                    @Override
                    public Object run(Object val) {
                        commitState(State.Rejected, val);
                        return null;
                    }
                });
            } else if (newState == State.Fulfilled || callback != null) {
                commitState(State.Fulfilled, newValue);
            } else {
                commitState(State.Rejected, newValue);
            }
        }
    }

    synchronized private void commitState(State newState, Object newValue) {
        state = newState;
        value = newValue;
        // Children settle synchronously here, in registration order, and the list is cleared so
        // each one is notified only once. Synchronized with then and error, so a child added from
        // another thread is either notified here or sees the new state.
        for (Promise child : children) {
            child.moveToState(newState, newValue);
        }
        children.clear();
    }
}
