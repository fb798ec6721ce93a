/*
 * Checks PromiseImpl's rule that it settles only once, along with its chaining and combining. Only
 * the first setResult or setError takes effect and later ones return false; callbacks and
 * subscribers added before or after settling all see that first outcome. Derived promises fail
 * with the function's own exception or with the upstream error, and thenCombine also works when
 * both sides are the same promise.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import static com.vmware.dr.ui.tools.reactive.impl.Await.error;
import static com.vmware.dr.ui.tools.reactive.impl.Await.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PromiseImplTest {

    @Test
    public void settlingReachesCallbacksAndSubscribersAndTheFirstSettleWins() throws Exception {
        PromiseImpl<String> promise = new PromiseImpl<>();
        CompletableFuture<String> before = new CompletableFuture<>();
        promise.onSuccess(before::complete);
        Await.Recorder<String> subscriber = new Await.Recorder<>();
        promise.subscribe(subscriber);

        assertTrue(promise.setResult("a"));
        // Once the promise is settled, both setters return false and the value stays "a", as the
        // callback added afterwards confirms.
        assertFalse(promise.setError(new Exception("late")));
        assertFalse(promise.setResult("b"));
        CompletableFuture<String> after = new CompletableFuture<>();
        promise.onSuccess(after::complete);

        assertEquals("a", before.get(5, TimeUnit.SECONDS));
        assertEquals("a", after.get(5, TimeUnit.SECONDS));
        // A subscriber to a promise gets the single value, then a normal completion.
        assertEquals(Arrays.asList("a", "complete"), subscriber.await());

        PromiseImpl<String> failing = new PromiseImpl<>();
        Exception err = new Exception("failed");
        CompletableFuture<Exception> onError = new CompletableFuture<>();
        failing.onError(onError::complete);
        assertTrue(failing.setError(err));
        assertFalse(failing.setResult("ignored"));
        Await.Recorder<String> late = new Await.Recorder<>();
        failing.subscribe(late);

        assertSame(err, onError.get(5, TimeUnit.SECONDS));
        // A subscriber that arrives after a rejection gets only the error, with no completion
        // after it.
        assertEquals(Collections.singletonList(err), late.await());
    }

    @Test
    public void chainingAppliesComposesAndMaterializes() throws Exception {
        PromiseImpl<Integer> promise = new PromiseImpl<>();
        Promise<Integer> applied = promise.thenApply(x -> x + 1);
        Promise<String> composed = promise.thenCompose(x -> Promises.resolve("v" + x));
        Promise<Integer> thrown = promise.thenApply(x -> {
            throw new IllegalStateException("boom");
        });
        // A compose function that returns null rejects the derived promise with
        // IllegalArgumentException instead of leaving it pending.
        Promise<Integer> composedNull = promise.thenCompose(x -> null);
        promise.setResult(1);

        assertEquals(Integer.valueOf(2), value(applied));
        assertEquals("v1", value(composed));
        assertTrue(error(thrown) instanceof IllegalStateException);
        assertTrue(error(composedNull) instanceof IllegalArgumentException);
        assertEquals(Integer.valueOf(1), value(promise.materialize()).getResult());

        Exception err = new Exception("failed");
        Promise<Integer> rejected = Promises.reject(err);
        // An upstream error, or the error of a promise returned from compose, reaches the derived
        // promise as the same instance, not wrapped.
        assertSame(err, error(rejected.thenApply(x -> x + 1)));
        assertSame(err, error(promise.thenCompose(x -> rejected)));
        PromiseResult<Integer> materialized = value(rejected.materialize());
        assertFalse(materialized.isSuccessful());
        assertSame(err, materialized.getError());
    }

    @Test
    public void combiningWaitsForBothAndAFailureOnEitherSideRejects() throws Exception {
        PromiseImpl<Integer> left = new PromiseImpl<>();
        PromiseImpl<Integer> right = new PromiseImpl<>();
        Promise<Integer> sum = left.thenCombine(right, Integer::sum);
        Promise<String> composed = left.thenCombineCompose(right, (x, y) -> Promises.resolve(x + ":" + y));
        // Combining a promise with itself settles once that promise does: left is 3, so 3 + 3
        // gives 6.
        Promise<Integer> doubled = left.thenCombine(left, Integer::sum);
        Promise<Integer> doubledComposed = left.thenCombineCompose(left, (x, y) -> Promises.resolve(x + y));
        right.setResult(2);
        // right settles before left, yet the composed value is "3:2", so arguments keep their call
        // order and not the order in which they settled.
        left.setResult(3);

        assertEquals(Integer.valueOf(5), value(sum));
        assertEquals("3:2", value(composed));
        assertEquals(Integer.valueOf(6), value(doubled));
        assertEquals(Integer.valueOf(6), value(doubledComposed));

        Exception err = new Exception("failed");
        Promise<Integer> rejected = Promises.reject(err);
        assertSame(err, error(rejected.thenCombine(right, Integer::sum)));
        assertSame(err, error(left.thenCombine(rejected, Integer::sum)));
        assertSame(err, error(left.thenCombineCompose(right, (x, y) -> rejected)));
        // An exception thrown by the combining function itself, here a division by zero, rejects
        // the result.
        assertTrue(error(left.thenCombine(right, (x, y) -> x / 0)) instanceof ArithmeticException);
    }
}
