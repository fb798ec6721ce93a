/*
 * Checks both dispatchers and the thread context that callbacks see. SyncDispatcherImpl runs tasks
 * on the calling thread and carries on after one throws. AsyncDispatcherImpl runs them on another
 * thread, in dispatch order. Promise callbacks, and a subscriber reached through PublisherImpl,
 * run under the context of the thread that registered them, and the publishing thread gets its own
 * context back afterwards.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import static com.vmware.dr.ui.tools.reactive.impl.Await.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.utilities.ThreadContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DispatcherTest {

    @Test
    public void syncRunsInlineAndAsyncRunsInOrderElsewhereAfterAFailure() throws Exception {
        List<Thread> ranOn = new ArrayList<>();
        SyncDispatcherImpl sync = new SyncDispatcherImpl();
        // The throwing task comes first, to show that its failure neither escapes dispatch nor
        // stops the task after it.
        sync.dispatch(() -> {
            throw new IllegalStateException("swallowed");
        });
        sync.dispatch(() -> ranOn.add(Thread.currentThread()));
        assertEquals(Collections.singletonList(Thread.currentThread()), ranOn);

        AsyncDispatcherImpl async = new AsyncDispatcherImpl();
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        CompletableFuture<Thread> last = new CompletableFuture<>();
        async.dispatch(() -> {
            throw new IllegalStateException("logged");
        });
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            int item = i;
            async.dispatch(() -> order.add(item));
            expected.add(i);
        }
        // The last task records its thread; since tasks run in order, once it completes all 100
        // earlier ones have run, so order can be checked without waiting further.
        async.dispatch(() -> last.complete(Thread.currentThread()));
        assertNotSame(Thread.currentThread(), last.get(5, TimeUnit.SECONDS));
        assertEquals(expected, order);
    }

    @Test
    public void callbacksRunUnderTheRegisteringThreadsContext() throws Exception {
        ThreadContext mine = ThreadContext.get();
        PromiseImpl<String> promise = new PromiseImpl<>();
        CompletableFuture<ThreadContext> seenBySuccess = new CompletableFuture<>();
        promise.onSuccess(x -> seenBySuccess.complete(ThreadContext.get()));
        promise.setResult("x");
        assertSame(mine, seenBySuccess.get(5, TimeUnit.SECONDS));
        // The supplier given to Promises.from also sees the caller's context, although
        // PromisesTest shows that it runs on a pool thread.
        assertSame(mine, value(Promises.from(ThreadContext::get)));

        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            ThreadContext otherOwn = other.submit(ThreadContext::get).get();
            assertNotSame(mine, otherOwn);
            PublisherImpl<String> publisher = new PublisherImpl<>(new SyncDispatcherImpl());
            CompletableFuture<ThreadContext> seenBySubscriber = new CompletableFuture<>();
            publisher.subscribe(new Subscriber<String>() {
                @Override public void onNext(String item) {
                    seenBySubscriber.complete(ThreadContext.get());
                    throw new IllegalStateException("subscriber fails");
                }
                @Override public void onComplete(boolean cancelled) { }
                @Override public void onError(Exception err) { }
            });
            // publishNext runs on the other thread, yet the subscriber sees the context of the
            // test thread that subscribed. Its exception does not make get throw, and the next
            // check shows the other thread's own context is back.
            other.submit(() -> publisher.publishNext("x")).get();
            assertSame(mine, seenBySubscriber.get(5, TimeUnit.SECONDS));
            assertSame(otherOwn, other.submit(ThreadContext::get).get());
        } finally {
            other.shutdown();
        }
    }
}
