package com.vmware.dr.ui.tools.reactive;

import com.vmware.dr.ui.tools.reactive.impl.Streams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * An asynchronous queue of data which can be iterated over.  When the stream detects that 
 * there are no active iterators, it will cancel it's chain to allow the upstream producer 
 * to stop producing data.
 *
 *
 * @param <T> the type of produced elements
 */
public interface Stream<T> extends Publisher<T> {
    /** 
     * Transforms the current stream into a filtered stream
     * 
     * @param predicate the filtering function
     */
    public Stream<T> filter(Predicate<? super T> predicate);
    
    /**
     * Transforms the stream into a stream which streams objects converted from 
     * its elements.
     *
     * @param mapper the object mapper 
     */
    public <R> Stream<R> map(Function<? super T, ? extends R> mapper);
    
    /**
     * Creates a new stream which flattens the current streams, converting objects 
     * to streams using the function parameter, then merging the nested publishers into 
     * the single unified stream.  The individual publishers are processed in parallel, but 
     * are merged in a serial fashion, on a given thread.
     * <p>
     * Subscribing to the resulting stream may cause all the publishers to be subscribed to.
     * <p>
     * Cancelling the resulting stream cancels the publisher subscription as well as 
     * the outer stream's events.
     *
     * @param mapper the stream of streams
     */
    public <R> Stream<R> flatMap(Function<? super T, ? extends Publisher<? extends R>> mapper);
    
    /**
     * Transforms the current stream into a future of an aggregate result of all 
     * stream items.
     * 
     * @param init the initial identity object
     * @param reducer the aggregating function
     */
    public <U> Promise<U> reduce(U init, BiFunction<U, ? super T, U> reducer);
    
    /**
     * Collects all stream items into the collection returned by the returned future.
     */
    public default Promise<Collection<T>> collect() {
        // A new list is created on each call, so every collect gets its own collection, and the
        // reducer fills it in place.
        return reduce(new ArrayList<>(), (list, next) -> {
            list.add(next);
            return list;
        });
    }
    
    /**
     * Consumes all the items produced by the stream.  Any processing after completing the stream
     * or exceptions produced during the operation must be handled using passed
     * promises.
     */
    public default void consume(Consumer<T> consumer) {
        // Delivery callbacks are ignored here, so errors and completion are dropped silently;
        // callers needing them must subscribe directly.
        subscribe(new Subscriber<T>() {
            @Override public void onNext(T item) {
                consumer.accept(item);
            }
            @Override public void onComplete(boolean cancelled) { }
            @Override public void onError(Exception err) { }
        });
    }
    
    /**
     * Merges the current stream with other streams
     */
    @SuppressWarnings("unchecked")
    public default Stream<T> merge(Publisher<T> ... publishers) {
        // Copies the varargs array with one extra slot so that this stream can be appended last
        // without changing the caller's array.
        publishers = Arrays.copyOf(publishers, publishers.length + 1);
        publishers[publishers.length - 1] = this;
        return Streams.from(publishers);
    }
    
    /**
     * Returns a future of the next stream item, or null if the end of the stream has been 
     * reached.
     */
    public Promise<T> next();
    
    /**
     * Turns items, completion and errors into StreamEvent items so that every outcome is delivered
     * through onNext.
     */
    public Stream<StreamEvent<T>> materialize();
    
    public static enum StreamEventType {
        item, complete, error; 
    }
    
    /**
     * Holds a single materialized event; item is set only for item events and error only for error
     * events, and the other field is null.
     */
    public static final class StreamEvent<T> {
        public final StreamEventType type;
        public final T item;
        public final Exception error;
        
        public StreamEvent(StreamEventType type, T item, Exception error) {
            this.type = type;
            this.item = item;
            this.error = error;
        }
    }
    
    /**
     * Carries no state and is told apart only by its type.
     */
    public static class StreamCompleteException extends RuntimeException {
        // marker type
    }
}
