/*
 * Keeps a set of wrapped subscribers and pushes items to them through a Dispatcher, followed by
 * one terminal result. Subscribing wraps the caller in a SubscriberWrapper whose equality follows
 * the wrapped subscriber, so the same subscriber cannot be registered twice at once. The terminal
 * result is stored once in an atomic reference. After that, new items are dropped, late
 * subscribers are completed straight away, and the registered set is notified and cleared on the
 * dispatcher. Cancelling a subscription completes its subscriber with cancelled=true and removes
 * it from the set.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Dispatcher;
import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.reactive.Subscription;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.Validate;

/**
 * Reactive {@link Publisher}.
 */
public class PublisherImpl<T> implements Publisher<T> {

    /**
     * Terminal outcome of the publisher: a null error means normal completion, and any other value
     * means failure.
     */
    private static final class Result {

        final Exception err;

        Result() {
            err = null;
        }

        Result(Exception err) {
            this.err = err;
        }

        <T> void complete(Subscriber<T> s) {
            // Passes false because completion from the publisher is not a cancellation.
            if (err == null) {
                s.onComplete(false);
            } else {
                s.onError(err);
            }
        }

    } // class Result


    /**
     * Subscription handle for one wrapped subscriber; subscribe subclasses it per call so
     * getSubscriber returns the caller's own object rather than the wrapper.
     */
    private abstract class SubscriptionImpl implements Subscription<T> {

        final AtomicBoolean _cancelled = new AtomicBoolean(false);
        final Subscriber<T> _subscriber;

        SubscriptionImpl(Subscriber<T> subscriber) {
            _subscriber = subscriber;
        }

        @Override
        public void cancel() {
            // The compareAndSet lets only the first cancel notify and remove the subscriber, and
            // later calls do nothing.
            if (!_cancelled.compareAndSet(false, true)) {
                return;
            }
            _subscriber.onComplete(true);
            // Removal finds the entry because the wrappers compare equal by their delegate.
            _toNotify.remove(_subscriber);
        }

        @Override
        public Publisher<T> getPublisher() {
            return PublisherImpl.this;
        }

    } // class SubscriptionImpl


    /**
     * A copy-on-write set lets the dispatch loops iterate while subscribe or cancel add and remove
     * entries on other threads.
     */
    private final Set<Subscriber<T>> _toNotify = new CopyOnWriteArraySet<>();
    private final AtomicReference<Result> _resultRef = new AtomicReference<>();
    private final Dispatcher _dispatcher;

    /**
     * Constructor. Notifications will be executed asynchronously on a separate
     * thread.
     */
    public PublisherImpl() {
        this(new AsyncDispatcherImpl());
    }

    /**
     * Constructor.
     * 
     * @param dispatcher
     *            used to execute notifications.
     */
    public PublisherImpl(Dispatcher dispatcher) {
        Validate.notNull(dispatcher, "dispatcher");
        _dispatcher = dispatcher;
    }

    @Override
    public Subscription<T> subscribe(Subscriber<? super T> subscriber) {
        // Equality and hash by delegate make a second subscribe with the same subscriber fail the
        // set add below, and let cancel remove by wrapper.
        Subscriber<T> wrapped = new SubscriberWrapper<T>(subscriber) {
            @Override
            public boolean equals(Object obj) {
                // Wrappers are equal when they wrap the same subscriber.
                if (obj instanceof SubscriberWrapper) {
                    obj = ((SubscriberWrapper<?>) obj)._delegate;
                }
                return _delegate.equals(obj);
            }

            @Override
            public int hashCode() {
                return _delegate.hashCode();
            }
        };
        // If the publisher is already complete, the result reaches the subscriber on the calling
        // thread, not through the dispatcher.
        Result result = _resultRef.get();
        if (result != null) {
            result.complete(wrapped);
        } else {
            if (!_toNotify.add(wrapped)) {
                throw new IllegalArgumentException(subscriber + " already added.");
            }

            // A completion landing between the first check and the add may already have drained
            // the set without this subscriber. Checking again and completing here stops it from
            // waiting forever. If both paths reach the wrapper, its own once-only guard drops the
            // second terminal call.
            result = _resultRef.get();
            if (result != null) {
                _toNotify.remove(wrapped);
                result.complete(wrapped);
            }
        }

        return new SubscriptionImpl(wrapped) {
            @Override
            public Subscriber<? super T> getSubscriber() {
                return subscriber;
            }
        };
    }

    /**
     * Items after completion are dropped, and each item goes to whichever subscribers are
     * registered when the dispatched task runs.
     */
    public void publishNext(T item) {
        if (_resultRef.get() != null) {
            return;
        }
        _dispatcher.dispatch(() -> _toNotify.forEach(s -> s.onNext(item)));
    }

    public void publishComplete() {
        doComplete(new Result());
    }

    public void publishError(Exception err) {
        doComplete(new Result(err));
    }

    public boolean isComplete() {
        return _resultRef.get() != null;
    }

    /**
     * Only the first publishComplete or publishError stores its result, and later calls are
     * ignored.
     */
    private void doComplete(Result result) {
        if (_resultRef.compareAndSet(null, result)) {
            _dispatcher.dispatch(() -> {
                _toNotify.forEach(result::complete);
                // Clearing after notifying leaves completed subscribers out of any later
                // notification; subscribe's second check covers those that join meanwhile.
                _toNotify.clear();
            });
        }
    }

}
