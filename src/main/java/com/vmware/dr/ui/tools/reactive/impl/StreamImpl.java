/*
 * Combines a PublisherImpl, which supplies items through the inherited publishNext,
 * publishComplete and publishError, with the Stream operators. Every operator is delegated to an
 * identity TransformStream built over this publisher, so the operator logic lives in
 * TransformStream and each chain starts with a subscription here.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Dispatcher;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.Subscriber;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Reactive {@link Stream}.
 */
public class StreamImpl<T> extends PublisherImpl<T> implements Stream<T> {

    /**
     * Forwards each item unchanged; its subscribe subscribes to this publisher, so it serves as
     * the head of every derived chain.
     */
    private final TransformStream<T, T> _identity = new TransformStream<T, T>(this) {

        @Override
        protected void processNext(T item, Subscriber<? super T> subscriber) {
            subscriber.onNext(item);
        }

    };


    /**
     * Uses PublisherImpl's default, asynchronous dispatcher.
     */
    public StreamImpl() {
    }

    /**
     * Protected, so subclasses can choose how notifications are dispatched.
     */
    protected StreamImpl(Dispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    public Stream<T> filter(Predicate<? super T> predicate) {
        return _identity.filter(predicate);
    }

    @Override
    public <R> Stream<R> map(Function<? super T, ? extends R> mapper) {
        return _identity.map(mapper);
    }

    @Override
    public <R> Stream<R> flatMap(Function<? super T, ? extends Publisher<? extends R>> mapper) {
        return _identity.flatMap(mapper);
    }

    @Override
    public <U> Promise<U> reduce(U identity, BiFunction<U, ? super T, U> accumulator) {
        return _identity.reduce(identity, accumulator);
    }

    @Override
    public Promise<T> next() {
        return _identity.next();
    }

    @Override
    public Stream<StreamEvent<T>> materialize() {
        return _identity.materialize();
    }

}
