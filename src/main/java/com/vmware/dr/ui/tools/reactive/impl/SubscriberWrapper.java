/*
 * Serializes calls to a delegate subscriber. onNext queues each item, and whichever thread moves
 * the state from IDLE to NOTIFY drains the queue, calling the delegate inside the ThreadContext
 * captured at construction. onComplete and onError accept one terminal outcome. When the state is
 * idle, they deliver it at once; while items are being drained, they set COMPLETING so the
 * draining thread delivers it. The COMPLETING to COMPLETE step in doComplete lets the delegate get
 * at most one terminal call, and a delegate that throws from onNext ends the stream with that
 * error.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;
import com.vmware.dr.ui.tools.utilities.ThreadContext;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps {@link Subscriber} so that:
 * <li/>notifications maintain order;
 * <li/>are executed with the same {@link ThreadContext} as when the subscription was initiated.
 */
public class SubscriberWrapper<T> implements Subscriber<T> {

    public static <T> Subscriber<T> wrap(Subscriber<? super T> delegate) {
        return new SubscriberWrapper<>(delegate);
    }

    private final Logger LOGGER = LoggerFactory.getLogger(SubscriberWrapper.class);

    private class Node {
        final T item;

        Node(T item) {
            this.item = item;
        }
    }

    /**
     * The state moves between IDLE and NOTIFY while items flow, then to COMPLETING and COMPLETE;
     * the checks for a value above NOTIFY mean a terminal outcome is pending or done.
     */
    private static final int IDLE = 0, NOTIFY = 1, COMPLETING = 3, COMPLETE = 4;
    protected final Subscriber<? super T> _delegate;
    /**
     * Captured on the constructing thread, which for PublisherImpl is the thread that calls
     * subscribe.
     */
    private final ThreadContext _context = ThreadContext.get();
    private final Queue<Node> _queue = new LinkedBlockingQueue<>();
    private final AtomicInteger _state = new AtomicInteger(IDLE);
    /**
     * These plain fields are written before the atomic state change that lets doComplete read
     * them.
     */
    private boolean _cancelled;
    private Exception _err;
    /**
     * Admits one terminal call; a second onComplete or onError returns without effect.
     */
    private final AtomicBoolean _complete = new AtomicBoolean(false);

    public SubscriberWrapper(Subscriber<? super T> delegate) {
        Validate.notNull(delegate, "delegate");
        _delegate = delegate;
    }

    @Override
    public String toString() {
        return "Wrapper for '" + _delegate + "'";
    }

    @Override
    public void onNext(T item) {
        // The item is queued first, so a thread that is already draining picks it up even if this
        // thread loses the race to NOTIFY.
        _queue.add(new Node(item));

        boolean complete = false;
        // fixme: double check idle -> notify transition!
        retry: while (_state.compareAndSet(IDLE, NOTIFY)) {
            while (true) {
                if (_queue.isEmpty()) {
                    // After going back to IDLE, the queue is checked again in case an item arrived
                    // whose sender failed its own CAS; retry then competes for NOTIFY again. If
                    // the CAS fails, a terminal call has set COMPLETING, so this thread delivers
                    // the completion.
                    if (_state.compareAndSet(NOTIFY, IDLE)) {
                        if (!_queue.isEmpty()) {
                            continue retry;
                        }
                    } else {
                        complete = true;
                    }
                    break retry;
                } else if (_state.get() > NOTIFY) {
                    complete = true;
                    break retry;
                } else {
                    Node next = _queue.poll();
                    // poll can still return null if the queue was cleared after the emptiness
                    // check; the loop then checks again.
                    if (next == null) {
                        continue;
                    }

                    try {
                        ThreadContext.setupContext(() -> _delegate.onNext(next.item), _context);
                    } catch (Throwable t) {
                        // A failing delegate becomes the terminal error; setting COMPLETING
                        // directly lets doComplete below deliver it.
                        _err = Exceptions.wrap(t);
                        _state.set(COMPLETING);
                        complete = true;
                        break retry;
                    }
                }
            }
        }

        if (complete) {
            doComplete();
        }

        // Once the wrapper is terminal, any leftover items are discarded.
        if (_state.get() > NOTIFY) {
            _queue.clear();
        }
    }

    @Override
    public void onComplete(boolean cancelled) {
        if (!_complete.compareAndSet(false, true)) {
            return;
        }
        _cancelled = cancelled;

        // Loops because the state can change between checks. IDLE means this thread delivers now,
        // a state above NOTIFY means nothing is left to do, and NOTIFY hands delivery to the
        // draining thread.
        for (;;) {
            if (_state.compareAndSet(IDLE, COMPLETING)) {
                doComplete();
                break;
            } else {
                int state = _state.get();
                if (state > NOTIFY) {
                    break;
                } else {
                    // Transitioning from NOTIFY state.
                    if (_state.compareAndSet(NOTIFY, COMPLETING)) {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onError(Exception err) {
        Validate.notNull(err, "err");
        if (!_complete.compareAndSet(false, true)) {
            return;
        }
        _err = err;

        for (;;) {
            if (_state.compareAndSet(IDLE, COMPLETING)) {
                doComplete();
                break;
            } else {
                int state = _state.get();
                // final state?
                if (state > NOTIFY) {
                    break;
                } else {
                    // Transitioning from NOTIFY state.
                    if (_state.compareAndSet(NOTIFY, COMPLETING)) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only the thread that wins COMPLETING to COMPLETE calls the delegate, and a failure there is
     * logged rather than rethrown.
     */
    private void doComplete() {
        if (!_state.compareAndSet(COMPLETING, COMPLETE)) {
            return;
        }

        try {
            ThreadContext.setupContext(() -> {
                if (_err == null) {
                    _delegate.onComplete(_cancelled);
                } else {
                    _delegate.onError(_err);
                }
            }, _context);
        } catch (Throwable t) {
            LOGGER.warn("Delegate '{}' failed.", _delegate, t);
        }
    }

}
