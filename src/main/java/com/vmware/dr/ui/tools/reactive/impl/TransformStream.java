/*
 * Serves as the base for stream operators. Subscribing wraps the downstream subscriber in a
 * SubscriberHelper and subscribes that upstream, so each event passes through processNext,
 * processError or processComplete before it reaches downstream. Subclasses supply processNext,
 * while errors and completion pass through unchanged by default. filter, map, flatMap and
 * materialize chain by wrapping this stream. reduce and next subscribe once and return a promise
 * that cancels its subscription once it is settled.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.reactive.Subscription;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Stream} transformation template.
 */
abstract class TransformStream<T, U> implements Stream<U> {

    /**
     * Binds one downstream subscriber and routes each upstream event to the matching hook.
     */
    private final class SubscriberHelper implements Subscriber<T> {

        private final Subscriber<? super U> _delegate;

        SubscriberHelper(Subscriber<? super U> delegate) {
            Validate.notNull(delegate);
            _delegate = delegate;
        }

        @Override
        public void onNext(T item) {
            processNext(item, _delegate);
        }

        @Override
        public void onComplete(boolean cancelled) {
            processComplete(cancelled, _delegate);
        }

        @Override
        public void onError(Exception err) {
            processError(err, _delegate);
        }
    }

    private static Logger LOGGER = LoggerFactory.getLogger(TransformStream.class);
    private final Publisher<T> _publisher;

    TransformStream(Publisher<T> publisher) {
        _publisher = publisher;
    }

    @Override
    public Subscription<U> subscribe(Subscriber<? super U> subscriber) {
        // Each downstream subscribe opens its own upstream subscription, and cancel simply
        // forwards to it.
        final Subscription<T> inner = _publisher.subscribe(new SubscriberHelper(subscriber));

        return new Subscription<U>() {
            @Override
            public Publisher<U> getPublisher() {
                return TransformStream.this;
            }

            @Override
            public Subscriber<? super U> getSubscriber() {
                return subscriber;
            }

            @Override
            public void cancel() {
                inner.cancel();
            }
        };
    }

    /**
     * Subclasses decide whether and how each item is passed on to the subscriber.
     */
    protected abstract void processNext(T item, Subscriber<? super U> subscriber);

    protected void processError(Exception exc, Subscriber<? super U> subscriber) {
        subscriber.onError(exc);
    }

    protected void processComplete(boolean cancelled, Subscriber<? super U> subscriber) {
        subscriber.onComplete(cancelled);
    }

    @Override
    public Stream<U> filter(Predicate<? super U> predicate) {
        return new FilterTransformStream<>(this, predicate);
    }

    @Override
    public <R> Stream<R> map(Function<? super U, ? extends R> mapper) {
        return new MapTransformStream<>(this, mapper);

    }

    @Override
    public <R> Stream<R> flatMap(Function<? super U, ? extends Publisher<? extends R>> mapper) {
        return new FlatMapTransformStream<>(this, mapper);
    }

    /**
     * Promise that cancels its stream subscription once settled. The subscription may settle the
     * promise during subscribe itself, for example when PublisherImpl completes a late subscriber,
     * so init has to handle an already-settled promise.
     */
    private static final class UnsubscribePromise<U> extends PromiseImpl<U> {

        private AtomicReference<Subscription<?>> _subRef = new AtomicReference<Subscription<?>>(null);

        void init(Subscription<?> sub) {
            // init may be called only once per promise; a second call fails validation.
            Validate.isTrue(_subRef.compareAndSet(null, sub));
            // If the promise settled during subscribe, the reference was still empty and nothing
            // was cancelled, so cancel now.
            if (isComplete()) {
                unsubscribe(true);
            }
        }

        @Override
        public boolean setResult(U value) {
            // Cancels whether or not the value was accepted and returns the superclass's answer.
            return unsubscribe(super.setResult(value));
        }

        @Override
        public boolean setError(Exception err) {
            return unsubscribe(super.setError(err));
        }

        boolean unsubscribe(boolean result) {
            // getAndSet(null) makes the cancel happen at most once, even when init and a setter
            // race.
            Subscription<?> sub = _subRef.getAndSet(null);
            if (sub != null) {
                sub.cancel();
            }
            return result;
        }

    }

    @Override
    public <R> Promise<R> reduce(R identity, BiFunction<R, ? super U, R> accumulator) {
        // Example: reduce(0, Integer::sum) over 1, 2, 3 takes _current through 1, 3 and 6, and
        // completion settles the promise with 6.
        UnsubscribePromise<R> result = new UnsubscribePromise<>();
        result.init(subscribe(new Subscriber<U>() {

            R _current = identity;

            @Override
            public void onNext(U item) {
                try {
                    _current = accumulator.apply(_current, item);
                } catch (Exception exc) {
                    LOGGER.warn("Accumulator '{}' failed.", accumulator, exc);
                    // A failing accumulator settles the promise with its exception, which also
                    // cancels the subscription.
                    result.setError(exc);
                }
            }

            @Override
            public void onComplete(boolean cancelled) {
                // Completion, cancelled or not, settles the promise with the value accumulated so
                // far.
                result.setResult(_current);
            }

            @Override
            public void onError(Exception err) {
                result.setError(err);
                _current = null;
            }
        }));

        return result;
    }

    @Override
    public Promise<U> next() {
        UnsubscribePromise<U> result = new UnsubscribePromise<>();
        // The first item settles the promise and cancels the subscription. A stream that completes
        // before any item yields a StreamCompleteException.
        result.init(subscribe(new Subscriber<U>() {
            @Override
            public void onNext(U item) {
                result.setResult(item);
            }

            @Override
            public void onComplete(boolean cancelled) {
                result.setError(new StreamCompleteException());
            }

            @Override
            public void onError(Exception err) {
                result.setError(err);
            }
        }));

        return result;
    }

    @Override
    public Stream<StreamEvent<U>> materialize() {
        return new MaterializeTransformStream<>(this);
    }

}
