/*
 * Checks the Promises factory helpers. all waits for every promise and hands back results keyed by
 * the promise objects, rejecting on a failure, while allWithException keeps each outcome. anyOf,
 * or and and settle from several promises' answers. from defers its supplier until a callback is
 * attached and then runs it once on a pool thread. createDelayedPromise resolves after a delay.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import static com.vmware.dr.ui.tools.reactive.impl.Await.error;
import static com.vmware.dr.ui.tools.reactive.impl.Await.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vmware.dr.ui.tools.reactive.Promise;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PromisesTest {

    @Test
    public void allReadsEachResultAndOneFailureRejects() throws Exception {
        Promise<Integer> one = Promises.resolve(1);
        PromiseImpl<String> later = new PromiseImpl<>();
        Promise<Promises.ResultAccessor> all = Promises.all(one, later);
        later.setResult("x");
        // Each result is read back by passing in its original promise, so promises of different
        // types can share one accessor.
        Promises.ResultAccessor results = value(all);
        assertEquals(Integer.valueOf(1), results.getResult(one));
        assertEquals("x", results.getResult(later));

        Exception err = new Exception("failed");
        Promise<String> rejected = Promises.reject(err);
        assertSame(err, error(Promises.all(one, rejected)));
        // all with no arguments throws when called, whereas anyOf, or and and below reject their
        // promise instead.
        assertThrows(IllegalArgumentException.class, () -> Promises.all());

        Promises.PromiseResultAccessor materialized = value(Promises.allWithException(one, rejected));
        assertEquals(Integer.valueOf(1), materialized.getResult(one).getResult());
        assertSame(err, materialized.getResult(rejected).getError());
    }

    @Test
    public void anyOfOrAndRaceToTheirAnswer() throws Exception {
        Exception first = new Exception("first");
        Exception second = new Exception("second");
        Promise<String> pending = new PromiseImpl<>();
        // anyOf resolves with the first success, even though an earlier argument failed and
        // another never settles.
        assertEquals("fast", value(Promises.anyOf(Promises.reject(first), pending, Promises.resolve("fast"))));

        // When every argument fails, the rejection is one of the errors with the other one
        // attached as suppressed; the test accepts either one as the main error.
        Exception allFailed = error(Promises.<String>anyOf(Promises.reject(first), Promises.reject(second)));
        assertEquals(1, allFailed.getSuppressed().length);
        assertEquals(new HashSet<>(Arrays.asList(first, second)),
                new HashSet<>(Arrays.asList(allFailed, allFailed.getSuppressed()[0])));
        assertTrue(error(Promises.anyOf()) instanceof IllegalArgumentException);

        Promise<Boolean> yes = Promises.resolve(true);
        Promise<Boolean> no = Promises.resolve(false);
        Promise<Boolean> rejected = Promises.reject(first);
        assertTrue(value(Promises.or(no, yes)));
        assertFalse(value(Promises.or(no, no)));
        // Here the other input cannot decide the answer on its own, so the rejection passes
        // through as the same error.
        assertSame(first, error(Promises.or(no, rejected)));
        assertTrue(value(Promises.and(yes, yes)));
        assertFalse(value(Promises.and(yes, no)));
        assertSame(first, error(Promises.and(yes, rejected)));
        // An empty list rejects with an error whose message names the parameter.
        assertEquals("'promises' is empty.", error(Promises.or(Collections.emptyList())).getMessage());
        assertEquals("'promises' is empty.", error(Promises.and(Collections.emptyList())).getMessage());
    }

    @Test
    public void fromRunsOnceOnAPoolThreadAfterTheFirstCallbackAndDelayedWaits() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        CompletableFuture<String> ranOn = new CompletableFuture<>();
        Promise<Integer> lazy = Promises.from(() -> {
            ranOn.complete(Thread.currentThread().getName());
            return calls.incrementAndGet();
        });
        // The pause would give an eager supplier time to run; calls is still 0, so from waited for
        // a callback.
        Thread.sleep(100);
        assertEquals(0, calls.get());
        Promise<Integer> first = lazy.thenApply(x -> x);
        Promise<Integer> second = lazy.thenApply(x -> x);
        assertEquals(Integer.valueOf(1), value(first));
        assertEquals(Integer.valueOf(1), value(second));
        // Two derived promises share a single run of the supplier, so both read 1 and calls ends
        // at 1.
        assertEquals(1, calls.get());
        assertTrue(ranOn.get(5, TimeUnit.SECONDS).startsWith("srm-reactive-thread-"));
        assertTrue(error(Promises.from(() -> {
            throw new IOException("io");
        })) instanceof IOException);

        long start = System.nanoTime();
        assertEquals("late", value(Promises.createDelayedPromise(300, "late")));
        // The elapsed time is checked only as a lower bound of 300 ms.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(300));
    }
}
