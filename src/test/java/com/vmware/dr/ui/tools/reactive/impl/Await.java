/*
 * Test helpers that let a test thread wait up to five seconds for a promise's outcome or a
 * subscriber's events. result materializes the promise so that success and failure both arrive
 * through onSuccess as a PromiseResult; value, error and items are built on it. Recorder logs a
 * subscriber's calls and completes its future on the first terminal call.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import static org.junit.Assert.assertFalse;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.Subscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Test helpers: wait, with a timeout, for what a promise or a subscriber receives.
 */
final class Await {
    static <T> PromiseResult<T> result(Promise<T> promise) throws Exception {
        CompletableFuture<PromiseResult<T>> done = new CompletableFuture<>();
        // Materializing first means a rejected promise still completes the future, so error can
        // inspect the failure instead of timing out.
        promise.materialize().onSuccess(done::complete);
        return done.get(5, TimeUnit.SECONDS);
    }

    static <T> T value(Promise<T> promise) throws Exception {
        return result(promise).getResult();
    }

    static Exception error(Promise<?> promise) throws Exception {
        PromiseResult<?> result = result(promise);
        assertFalse(result.isSuccessful());
        return result.getError();
    }

    static <T> List<T> items(Stream<T> stream) throws Exception {
        // The collected Collection is copied into an ArrayList so callers can sort it and compare
        // it with lists.
        return new ArrayList<>(value(stream.collect()));
    }

    /**
     * Records items, then "complete", "cancelled" or the error.
     */
    static class Recorder<T> implements Subscriber<T> {
        /**
         * A CopyOnWriteArrayList, because events can be added on a different thread from the one
         * that later reads them.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();
        final CompletableFuture<List<Object>> done = new CompletableFuture<>();

        @Override
        public void onNext(T item) {
            events.add(item);
        }

        @Override
        public void onComplete(boolean cancelled) {
            events.add(cancelled ? "cancelled" : "complete");
            // Both terminal calls complete the future with this same live list, so await returns
            // every event up to the terminal one.
            done.complete(events);
        }

        @Override
        public void onError(Exception err) {
            events.add(err);
            done.complete(events);
        }

        List<Object> await() throws Exception {
            return done.get(5, TimeUnit.SECONDS);
        }
    }
}
