/*
 * Replays earlier stream events to late subscribers, then joins them to live delivery without gaps
 * or repeats. An inner synchronous publisher appends each event of the stream to a linked list of
 * nodes and then pushes it live to attached wrappers. Subscribing walks the cached list with a
 * wrapper that ignores live events. At the tail the wrapper buffers live events and replays them,
 * or keeps walking if a node was appended meanwhile.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Dispatcher;
import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.reactive.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.Validate;

/**
 * A stream implementation which caches streamed items in order to replay them to new subscribers.
 * <p>
 * When subscribing to the cached stream, the subscriber will get all events published 
 * so far, followed by all consecutive events, ending at either the `complete` 
 * marker or sometime during or after the `error` event.  
 * 
 *
 * @param <T> the type of streamed elements
 */
public class CachingStream<T> extends StreamImpl<T> {
    
    /**
     * Per-subscriber adapter: DISCARD drops live events, RECORD and REPLAY buffer them, and PLAY
     * forwards them; only replay sets PLAY.
     */
    private static final class Wrapper<T> implements Subscriber<T> {
        private static final int DISCARD = 0;
        private static final int RECORD = 1;
        private static final int REPLAY = 2;
        private static final int PLAY = 3;
        
        private final Subscriber<T> _subscriber;
        private final Subscriber<? super T> _original;
        
        /**
         * Volatile for the unlocked checks in process; starting in DISCARD ignores live events
         * while cached ones are still being delivered.
         */
        private volatile int _state = DISCARD;
        
        private final List<Node<T>> _buffer = new ArrayList<>();
        private final Dispatcher _dispatcher;

        Wrapper(Subscriber<? super T> subscriber, Dispatcher dispatcher) {
            _subscriber = new SubscriberWrapper<>(subscriber);
            _original = subscriber;
            _dispatcher = dispatcher;
        }

        @Override
        public boolean equals(Object obj) {
            return _original.equals(obj);
        }
        
        @Override
        public int hashCode() {
            return _original.hashCode();
        }

        @Override
        public void onNext(T item) {
            process(new Node<>(item));
        }

        @Override
        public void onComplete(boolean cancelled) {
            process(new Node<>(cancelled));
        }
        
        @Override
        public void onError(Exception err) {
            process(new Node<>(err));
        }
        
        /**
         * The state is checked again under the lock because replay or discard may change it
         * meanwhile; an event that finds PLAY there is sent directly, since replay has just
         * emptied the buffer.
         */
        void process(Node<T> node) {
            if (_state == DISCARD) return;
            if (_state == PLAY) {
                // direct messages, log covered by caching mechanism
                node.publish(_subscriber, _dispatcher);
                return;
            }
            synchronized (_buffer) {
                if (_state == DISCARD) return;
                
                // still recording, log and publish since we're successfully attached
                if (_state < PLAY) {
                    _buffer.add(node);
                    return;
                }
            }
            // recording/replaying complete, must have gotten this just when the state advanced
            // direct publish since node is already logged
            node.publish(_subscriber, _dispatcher);
        }
        
        /**
         * Clearing first means only live events arriving after the switch to RECORD end up in the
         * buffer.
         */
        void record() {
            synchronized (_buffer) {
                _buffer.clear();
            }
            _state = RECORD;
        }
        
        /**
         * Batches are delivered outside the lock so live events can keep being buffered; PLAY is
         * set under the lock only on an empty buffer, so nothing slips in between and order holds.
         */
        void replay() {
            _state = REPLAY;
            while (true) {
                Node<T>[] nodes;
                synchronized (_buffer) {
                    if (_buffer.isEmpty()) {
                        _state = PLAY;
                        return;
                    }
                    nodes = _buffer.toArray(new Node[_buffer.size()]);
                    _buffer.clear();
                }
                for (Node<T> node : nodes) {
                    node.publish(_subscriber, _dispatcher);
                }
            }
        }
        
        /**
         * The dropped events are delivered later from the cache, since subscribe only discards
         * after finding newer nodes.
         */
        void discard() {
            _state = DISCARD;
            synchronized (_buffer) {
                _buffer.clear();
            }
        }

        void publish(Node<T> node) {
            node.publish(_subscriber, _dispatcher);
        }
    }
    
    private final class SyncPublisherImpl extends PublisherImpl<T> implements Subscriber<T> {
        Node<T> _last;
        
        SyncPublisherImpl() {
            // NB use a sync dispatcher since we need to add all elements to the cached list before
            // publishing the result to the subscriber, so that the state observed in the caching
            // step doesn't cache elements delivered before it.
            super(new SyncDispatcherImpl());
        }
        
        /**
         * Appending before the live push means any event a recording wrapper sees is already
         * cached; the latch opens after the push, which is what subscribe waits for.
         */
        @Override
        public void onNext(T item) {
            Node<T> node = new Node<>(item);
            enqueue(node);
            publishNext(item);
            node.setPublished();
        }

        @Override
        public void onComplete(boolean cancelled) {
            Node<T> node = new Node<>(false);
            enqueue(node);
            publishComplete();
            node.setPublished();
        }
        
        @Override
        public void onError(Exception err) {
            Node<T> node = new Node<>(err);
            enqueue(node);
            publishError(err);
            node.setPublished();
        }
        
        /**
         * The first node becomes the head; later nodes hang off the previous tail's atomic next
         * link, which subscribing threads read.
         */
        private void enqueue(Node<T> node) {
            if (_last == null) {
                // first node
                _headRef.set(node);
            } else {
                _last.next.set(node);
            }
            _last = node;
        }
    }
    
    private static final class Node<T> {
        final T item;
        
        final boolean complete;
        final boolean cancelled;
        final Exception err;
        
        Node (T item) {
            this.item = item;
            complete = false;
            cancelled = false;
            err = null;
        }
        
        Node(boolean cancelled) {
           item = null;
           complete = true;
           this.cancelled = cancelled;
           err = null;
        }
        
        Node(Exception err) {
            Validate.notNull(err, "err");
            item = null;
            complete = true;
            cancelled = false;
            this.err = err;
        }
        
        boolean isFinal() {
            return complete || cancelled || err != null;
        }
        
        /**
         * Error nodes are also marked complete, so err is checked inside that branch to choose
         * onError over onComplete.
         */
        void publish(Subscriber<T> subscriber, Dispatcher dispatcher) {
            Runnable msg;
            if (complete) {
                if (err == null) {
                    msg = () -> subscriber.onComplete(cancelled);
                } else {
                    msg = () -> subscriber.onError(err);
                }
            } else {
                msg = () -> subscriber.onNext(item);
            }
            dispatcher.dispatch(msg);
        }
        
        final AtomicReference<Node<T>> next = new AtomicReference<>(null); 
        
        private final CountDownLatch _publishedWaiter = new CountDownLatch(1);
        
        void setPublished() {
            _publishedWaiter.countDown();
        }
        
        /**
         * Blocks until the node's live push returns; an interrupt restores the thread's flag and
         * is rethrown as a RuntimeException.
         */
        void waitToPublish() {
            try {
                _publishedWaiter.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e.getLocalizedMessage(), e);
            }
        }
    }
    
    private final AtomicReference<Node<T>> _headRef = new AtomicReference<>(null);
    private final SyncPublisherImpl _syncPublisher = new SyncPublisherImpl();
    private final Dispatcher _subscriberDispatcher = new AsyncDispatcherImpl();
    
    public CachingStream() {
        super.subscribe(_syncPublisher);
    }
    
    /**
     * The wrapper is attached before the cache is walked but stays in DISCARD until the walk
     * reaches the tail.
     */
    @Override
    public Subscription<T> subscribe(Subscriber<? super T> subscriber) {
        final Wrapper<T> wrapper = new Wrapper<>(subscriber, _subscriberDispatcher);
        final Subscription<T> subscription = _syncPublisher.subscribe(wrapper);
        
        Node<T> start;
        Node<T> end;
        // Retries while the head read null yet getLast, which reads the head again, found nodes,
        // so start and end describe the same list.
        do {
            start = _headRef.get();
            end = getLast(start);
        } while (start == null && end != null);
        while (true) {
            if (start != end) {
                wrapper.publish(start);
                start = start.next.get();
                continue;
            }
            // A final tail is delivered and the walk stops without recording; otherwise waiting
            // for the tail's live push ensures that live events seen after recording starts come
            // after it.
            if (end != null) {
                // either replay the recording, or stop
                wrapper.publish(end);
                if (end.isFinal()) return subscription;
                // wait for the end to be published to ensure we attach in the correct place
                // in the sequence
                end.waitToPublish();
            }
            wrapper.record();
            // If nothing was appended after end once recording began, every later event gets
            // buffered, so replay joins live delivery right after end. Example: with A and B
            // cached, A and B are published, recording starts, B is still last, and C onward
            // arrives live.
            if (end == getLast(end)) {
                wrapper.replay();
                return subscription;
            }
            wrapper.discard();
            // walk forward
            start = (start == null) ? _headRef.get() : start.next.get();
            end = getLast(start);
        } 
    }
    
    /**
     * Null starts from the head. Example: for A→B→C, getLast(A) and getLast(null) both give C; an
     * empty list gives null.
     */
    private Node<T> getLast(Node<T> from) {
        from = (from == null) ? _headRef.get() : from;
        if (from == null) {
            return null;
        }
        Node<T> last, next;
        last = next = from;
        while (next != null) {
            last = next;
            next = last.next.get();
        }
        return last;
    }
}
