/*
 * Checks SubscriberWrapper.wrap. Calls from several threads reach the wrapped subscriber one at a
 * time, each sender's items in that sender's order, and the completion comes after all of them.
 * Once the wrapped subscriber throws from onNext, it is sent that error once and nothing after it.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vmware.dr.ui.tools.reactive.Subscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class SubscriberWrapperTest {

    @Test
    public void concurrentItemsArriveOneAtATimeInEachSendersOrderBeforeTheCompletion() throws Exception {
        int senders = 4;
        int perSender = 2000;
        List<List<Integer>> received = new ArrayList<>();
        for (int s = 0; s < senders; s++) {
            received.add(new ArrayList<>());
        }
        // busy is set on entry to onNext and cleared on exit, so finding it already set means two
        // calls overlapped. That is recorded in a flag, because an assertion failing on a sender
        // thread would not reach JUnit.
        AtomicBoolean busy = new AtomicBoolean();
        AtomicBoolean overlapped = new AtomicBoolean();
        AtomicBoolean completedEarly = new AtomicBoolean();
        Subscriber<int[]> wrapper = SubscriberWrapper.wrap(new Subscriber<int[]>() {
            @Override public void onNext(int[] item) {
                if (!busy.compareAndSet(false, true)) {
                    overlapped.set(true);
                }
                received.get(item[0]).add(item[1]);
                busy.set(false);
            }
            @Override public void onComplete(boolean cancelled) {
                for (List<Integer> items : received) {
                    // compareAndSet from false keeps the flag true once any sender's list is short
                    // when the completion arrives.
                    completedEarly.compareAndSet(false, items.size() != perSender);
                }
            }
            @Override public void onError(Exception err) { }
        });

        List<Thread> threads = new ArrayList<>();
        for (int s = 0; s < senders; s++) {
            int sender = s;
            threads.add(new Thread(() -> {
                for (int i = 0; i < perSender; i++) {
                    // Each item carries its sender index and sequence number, so each received
                    // list must end up holding 0 to 1999 in order.
                    wrapper.onNext(new int[] {sender, i});
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join(10_000);
        }
        wrapper.onComplete(false);

        assertFalse(overlapped.get());
        assertFalse(completedEarly.get());
        for (List<Integer> items : received) {
            assertEquals(perSender, items.size());
            for (int i = 0; i < perSender; i++) {
                assertEquals(Integer.valueOf(i), items.get(i));
            }
        }
    }

    @Test
    public void aFailingSubscriberGetsTheErrorOnceAndNothingMore() {
        List<Object> events = new ArrayList<>();
        Subscriber<String> wrapper = SubscriberWrapper.wrap(new Subscriber<String>() {
            @Override public void onNext(String item) {
                events.add(item);
                throw new IllegalStateException(item);
            }
            @Override public void onComplete(boolean cancelled) {
                events.add("complete");
            }
            @Override public void onError(Exception err) {
                events.add(err.getMessage());
            }
        });
        wrapper.onNext("a");
        wrapper.onNext("b");
        wrapper.onComplete(false);
        // The events are the item "a", then the message "a" of the exception it threw; "b" and the
        // completion are dropped.
        assertEquals(List.of("a", "a"), events);
    }
}
