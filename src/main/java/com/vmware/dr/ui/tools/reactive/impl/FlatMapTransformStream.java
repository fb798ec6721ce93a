/*
 * Flattens a stream by mapping each upstream item to a publisher and feeding that publisher's
 * events, along with the outer stream's, into one helper per subscriber. The helper counts open
 * sources: one for the outer stream plus one per subscribed inner publisher. Uncancelled
 * completions count down. At zero, or on cancellation or error, the downstream subscriber is
 * signalled and a teardown promise cancels every registered subscription.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.reactive.Subscription;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

class FlatMapTransformStream<U, R> extends TransformStream<U, R> {
    private final Function<? super U, ? extends Publisher<? extends R>> _mapper;

    class FlatMapHelper implements Subscriber<R> {
        private final Subscriber<R> _delegate;
        private final PromiseImpl<Void> _onTeardown = new PromiseImpl<>();
        /**
         * Starts at 1 for the outer stream. Example: two mapped items raise it to 3, and two inner
         * completions plus the outer one bring it to 0 and complete downstream.
         */
        private final AtomicInteger _refCount = new AtomicInteger(1);

        public FlatMapHelper(final Subscriber<? super R> delegate) {
            _delegate = new SubscriberWrapper<>(delegate);
        }

        @Override
        public void onNext(R item) {
            _delegate.onNext(item);
        }

        @Override
        public void onComplete(boolean cancelled) {
            if (cancelled || _refCount.decrementAndGet() == 0) {
                _delegate.onComplete(cancelled);
                _onTeardown.setResult(null);
            }
        }

        @Override
        public void onError(Exception err) {
            _delegate.onError(err);
            _onTeardown.setResult(null);
        }

        Subscriber<R> createSubscriber() {
            _refCount.incrementAndGet();
            return this;
        }

        /**
         * A callback added after teardown has resolved runs at once, so late inner subscriptions
         * are cancelled immediately.
         */
        void addTeardown(Runnable toRun) {
            _onTeardown.onSuccess(unused -> toRun.run());
        }
    }

    protected FlatMapTransformStream(
            Publisher<U> publisher, Function<? super U, ? extends Publisher<? extends R>> mapper) {
        super(publisher);
        _mapper = mapper;
    }

    @Override
    public Subscription<R> subscribe(Subscriber<? super R> subscriber) {
        final FlatMapHelper helper = new FlatMapHelper(subscriber);
        final Subscription<R> inner = super.subscribe(helper);

        helper.addTeardown(inner::cancel);

        return new Subscription<R>() {
            @Override public Publisher<R> getPublisher() {
                return FlatMapTransformStream.this;
            }
            @Override public Subscriber<? super R> getSubscriber() {
                return subscriber;
            }
            // Signals a cancelled completion downstream, which also resolves teardown and cancels
            // the registered inner subscriptions.
            @Override public void cancel() {
                helper.onComplete(true);
                inner.cancel();
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void processNext(U item, final Subscriber<? super R> subscriber) {
        // Expects the subscriber here to be the helper that subscribe passed to super.subscribe.
        FlatMapHelper helper = (FlatMapHelper) subscriber;
        Publisher<R> publisher;
        try {
            publisher = (Publisher<R>)_mapper.apply(item);
        } catch (Throwable t) {
            helper.onError(Exceptions.wrap(t));
            return;
        }
        // The count is raised before subscribing, so an inner publisher that completes during
        // subscribe cannot bring it to zero early.
        Subscriber<R> subHelper = helper.createSubscriber();
        Subscription<R> inner;
        try {
            inner = publisher.subscribe(subHelper);
        } catch (Throwable t) {
            //make sure the helper is cleaned up
            helper.onError(Exceptions.wrap(t));
            return;
        }
        helper.addTeardown(inner::cancel);
    }
}
