package com.vmware.dr.ui.tools.reactive;

import com.vmware.dr.ui.tools.reactive.impl.Streams;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Models a forward-only chain of functions to be called on completion.
 * 
 * Promises are like futures but the result can't be directly extracted from them.  Results are only
 * accessed through chained callbacks.  Additionally, promises can has multiple, independent chains
 * of callbacks (forks). 
 *
 * @param <T> the type of the result that the promise resolves to
 */
public interface Promise<T> extends Publisher<T>{
    /**
     * Assigns a function to run if/after the promise finishes successfully.
     * <p>
     * The function will be ran in the same thread which completed the promise,
     * or for already finished promise in the chaining thread.  The error handlers
     * will not see exceptions thrown by the assigned function.
     * <p> If the underlying promise has already resolved to a result, the callback
     * will be ran immediately.
     * @param callback the function to run with the successful result
     */
    public Promise<T> onSuccess(Consumer<T> callback);
    
    /**
     * Assigns a function to run if/after the promise finishes in error.
     * <p>
     * The function will be ran in the same thread which completed the promise,
     * or for already finished promise in the chaining thread.  The error handlers
     * will not see exceptions thrown by the assigned function.
     * <p> If the underlying promise has already failed, the callback
     * will be ran immediately.
     * @param callback the function to run with the exception the promise finished with
     */
    public Promise<T> onError(Consumer<Exception> callback);
    
    /**
     * Assigns a function which receives the result of the current promise and returns another
     * promise.
     * <p>
     * The function will be run in the same thread which completed the promise,
     * or for already finished promise in the chaining thread.
     * <p> If, however, the underlying promise has already resolved to a result, the callback
     * will be ran immediately.
     * 
     * @param callback the function to run on the current promise's result
     */
    public <U> Promise<U> thenCompose(Function<? super T, ? extends Promise<? extends U>> callback);
    
    /**
     * Assigns a function which receives the result of the current promise and returns a
     * concrete object of type U.
     * <p>
     * The function will be run in the same thread which completed the promise,
     * or for already finished promise in the chaining thread.
     * <p> If, however, the underlying promise has already resolved to a result, the callback
     * will be ran immediately.
     * 
     * @param callback the function to run on the current promise's result
     */
    public <U> Promise<U> thenApply(Function<? super T, ? extends U> callback);
    
    /**
     * Combines the result of this promise with another promise by applying the
     * given combiner function when both promises are finished.
     * <p>
     * The function will be run in the thread which completed the promise.
     * If, however, the underlying promise has already resolved to a result, the callback
     * will be ran immediately by the chaining thread.
     * 
     * @param other the promise to wait for
     * @param combiner how to combine the results
     */
    public <U, V> Promise<V> thenCombine(
        Promise<? extends U> other, BiFunction<? super T, ? super U, ? extends V> combiner);
    
    /**
     *  Combines the result of this promise with another promise by applying the
     * given combiner function when both promises are finished.
     * <p>
     * The function will be run in the thread which completed the promise.
     * If, however, the underlying promise has already resolved to a result, the callback
     * will be ran immediately by the chaining thread.
     * 
     * @param other the promise to wait for
     * @param combiner how to combine the results
     */
    public <U, V> Promise<V> thenCombineCompose(
        Promise<? extends U> other,
        BiFunction<? super T, ? super U, ? extends Promise<? extends V>> combiner);
    
    /**
     * Wraps a promise so that it produces a promise of the result of the original promise or the throwable
     * that caused the original promise to complete in error.
     * 
     * @return a promise which always completes 
     */
    public Promise<PromiseResult<T>> materialize();

    /**
     * Adapts this promise to the stream API; whatever ordering and completion the stream shows
     * comes from Streams.from, not from this interface.
     */
    public default Stream<T> toStream() {
        return Streams.from(this);
    }
}
