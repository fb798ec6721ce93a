/*
 * Checks how streams are built, published, transformed and consumed. Sources made from fixed items
 * or collections keep their order, while merges may interleave, so those results are sorted before
 * they are compared. StreamImpl delivers items and then one terminal event to each subscriber in
 * order, refuses the same subscriber twice, and gives a late subscriber only the terminal event;
 * CachingStream replays the items published before a subscriber arrived.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import static com.vmware.dr.ui.tools.reactive.impl.Await.error;
import static com.vmware.dr.ui.tools.reactive.impl.Await.items;
import static com.vmware.dr.ui.tools.reactive.impl.Await.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.Stream.StreamEvent;
import com.vmware.dr.ui.tools.reactive.Stream.StreamEventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StreamsTest {

    /**
     * Sorts the collected items so that merged output, whose order the tests do not fix, can be
     * compared with a list.
     */
    private static <T extends Comparable<T>> List<T> sorted(Stream<T> stream) throws Exception {
        List<T> items = items(stream);
        Collections.sort(items);
        return items;
    }

    @Test
    public void streamsAreMadeFromItemsPublishersAndPromises() throws Exception {
        assertEquals(Arrays.asList(1, 2, 3), items(Streams.just(1, 2, 3)));
        assertEquals(Arrays.asList("a", "b"), items(Streams.from(Arrays.asList("a", "b"))));
        assertEquals(Collections.emptyList(), items(Streams.empty()));
        assertEquals(Arrays.asList(1, 2, 3), sorted(Streams.from(Streams.just(1, 3), Promises.resolve(2))));
        assertEquals(Arrays.asList(1, 2), sorted(Streams.fromCollection(Arrays.asList(Streams.just(2), Streams.just(1)))));
        assertEquals(Collections.singletonList(5), items(Promises.resolve(5).toStream()));
        assertEquals(Arrays.asList(1, 2, 3), sorted(Streams.just(1).merge(Streams.just(2), Streams.just(3))));
    }

    @Test
    public void publishedItemsAndOutcomeReachSubscribersInOrder() throws Exception {
        StreamImpl<Integer> stream = new StreamImpl<>();
        Await.Recorder<Integer> subscriber = new Await.Recorder<>();
        stream.subscribe(subscriber);
        assertThrows(IllegalArgumentException.class, () -> stream.subscribe(subscriber));
        List<Object> expected = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            stream.publishNext(i);
            expected.add(i);
        }
        stream.publishComplete();
        // An item published after completion is dropped: expected ends with "complete", not -1.
        stream.publishNext(-1);
        expected.add("complete");
        assertEquals(expected, subscriber.await());
        Await.Recorder<Integer> late = new Await.Recorder<>();
        stream.subscribe(late);
        // A subscriber that arrives after completion receives only the completion and none of the
        // 1000 items.
        assertEquals(Collections.singletonList("complete"), late.await());

        StreamImpl<Integer> failing = new StreamImpl<>();
        Await.Recorder<Integer> failed = new Await.Recorder<>();
        failing.subscribe(failed);
        Exception err = new Exception("failed");
        failing.publishNext(1);
        failing.publishError(err);
        assertEquals(Arrays.asList(1, err), failed.await());

        Await.Recorder<Integer> cancelled = new Await.Recorder<>();
        // Cancelling the handle that subscribe returns ends the subscriber with onComplete(true),
        // which is recorded as "cancelled".
        new StreamImpl<Integer>().subscribe(cancelled).cancel();
        assertEquals(Collections.singletonList("cancelled"), cancelled.await());
    }

    @Test
    public void transformsFilterMapFlattenAndMaterialize() throws Exception {
        // Each pipeline below subscribes to this stream again, and each one sees all four items.
        Stream<Integer> stream = Streams.just(1, 2, 3, 4);
        assertEquals(Arrays.asList(2, 4), items(stream.filter(x -> x % 2 == 0)));
        assertEquals(Arrays.asList(10, 20, 30, 40), items(stream.map(x -> x * 10)));
        // flatMap merges the inner streams, so 1, -1, 2 and -2 may interleave; they are sorted
        // into -2, -1, 1, 2.
        assertEquals(Arrays.asList(-2, -1, 1, 2), sorted(Streams.just(1, 2).<Integer>flatMap(x -> Streams.just(x, -x))));

        List<StreamEvent<Integer>> events = items(Streams.just(7).materialize());
        assertEquals(StreamEventType.item, events.get(0).type);
        assertEquals(Integer.valueOf(7), events.get(0).item);
        assertEquals(StreamEventType.complete, events.get(1).type);
        Exception err = new Exception("failed");
        // A failed promise's stream materializes into a single error event, with no completion
        // event after it.
        List<StreamEvent<Integer>> failed = items(Promises.<Integer>reject(err).toStream().materialize());
        assertEquals(1, failed.size());
        assertEquals(StreamEventType.error, failed.get(0).type);
        assertSame(err, failed.get(0).error);

        // An exception in a map, filter or flatMap function fails the stream, and collect rejects
        // with that exception.
        assertTrue(error(stream.map(x -> x / 0).collect()) instanceof ArithmeticException);
        assertTrue(error(stream.filter(x -> x / 0 > 0).collect()) instanceof ArithmeticException);
        assertTrue(error(stream.flatMap(x -> {
            throw new IllegalStateException("mapper");
        }).collect()) instanceof IllegalStateException);
    }

    @Test
    public void consumersReduceCollectTakeTheNextAndConsume() throws Exception {
        Stream<Integer> stream = Streams.just(1, 2, 3, 4);
        assertEquals(Integer.valueOf(10), value(stream.reduce(0, Integer::sum)));
        // A throwing reducer rejects the reduce promise, and the next line shows the source stream
        // still yields all of its items.
        assertTrue(error(stream.reduce(0, (sum, x) -> sum / 0)) instanceof ArithmeticException);
        assertEquals(Arrays.asList(1, 2, 3, 4), items(stream));
        assertEquals(Integer.valueOf(1), value(stream.next()));
        Promise<Integer> none = Streams.<Integer>empty().next();
        // next on an empty stream rejects with StreamCompleteException, because no first item can
        // arrive.
        assertTrue(error(none) instanceof Stream.StreamCompleteException);

        List<Integer> consumed = new CopyOnWriteArrayList<>();
        // consume returns nothing to wait on, so a latch that each of the four items counts down
        // marks when all of them have arrived.
        CountDownLatch all = new CountDownLatch(4);
        stream.consume(x -> {
            consumed.add(x);
            all.countDown();
        });
        assertTrue(all.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(1, 2, 3, 4), consumed);
    }

    @Test
    public void cachingStreamReplaysToALateSubscriberThenGoesLive() throws Exception {
        CachingStream<Integer> stream = new CachingStream<>();
        stream.publishNext(1);
        stream.publishNext(2);
        CountDownLatch cached = new CountDownLatch(2);
        // Both items reach this consumer even though it subscribes after they were published.
        stream.consume(x -> cached.countDown());
        assertTrue(cached.await(5, TimeUnit.SECONDS));

        Await.Recorder<Integer> late = new Await.Recorder<>();
        stream.subscribe(late);
        stream.publishNext(3);
        stream.publishComplete();
        // The late subscriber gets the cached 1 and 2, then the live 3 and the completion, in that
        // order.
        assertEquals(Arrays.asList(1, 2, 3, "complete"), late.await());
    }
}
