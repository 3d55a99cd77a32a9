/*
 * Callback types: an abstract one-argument callback plus small interfaces for no-argument,
 * returning and two-argument calls.
 */
package fi.fennovo.goteam.client.protocols;

public abstract class CallbackBlock<T>
{
    public abstract void call(T result);

    public interface P0 {
        public abstract void call();
    }

    public interface P1r<R, P> {
        public abstract R call(P p);
    }

    public interface P0r<T> {
        public abstract T call();
    }

    public interface P2<T1,T2> {
        public abstract void call(T1 t1, T2 t2);
    }

    /**
     * The cast is unchecked under erasure, so a value of the wrong type only fails once call uses
     * it.
     */
    public void callUnchecked(Object result)
    {
        this.call((T)result);
    }
}
