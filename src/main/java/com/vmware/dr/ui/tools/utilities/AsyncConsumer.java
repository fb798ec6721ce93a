package com.vmware.dr.ui.tools.utilities;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands accepted items to a consumer on an executor, one at a time and in the order accepted.
 * A pool thread is taken only while items are queued.
 */
public class AsyncConsumer<T> implements Consumer<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncConsumer.class);

    private final Consumer<T> _consumer;
    private final Executor _executor;
    private final Queue<T> _queue = new ConcurrentLinkedQueue<>();
    /**
     * Items accepted and not yet consumed; the accept that raises it from zero starts a drain.
     */
    private final AtomicInteger _pending = new AtomicInteger(0);

    public AsyncConsumer(Consumer<T> consumer, Executor executor) {
        Validate.notNull(consumer, "consumer");
        Validate.notNull(executor, "executor");
        _consumer = consumer;
        _executor = executor;
    }

    @Override
    public void accept(T item) {
        // The item must be queued before it is counted, because the drain polls once for each
        // count it takes down.
        _queue.add(item);
        // Only the accept that raises the count from zero schedules a drain, so at most one drain
        // runs and items are consumed in order.
        if (_pending.getAndIncrement() == 0) {
            _executor.execute(this::drain);
        }
    }

    private void drain() {
        do {
            T item = _queue.poll();
            try {
                _consumer.accept(item);
            } catch (Throwable t) {
                // Catching here keeps the count decrementing. A throw that escaped would leave the
                // count above zero, and no later accept would start a drain.
                handleError(t, item);
            }
        } while (_pending.decrementAndGet() != 0);
    }

    /**
     * Called when the consumer throws for an item; the items after it are still consumed.
     */
    protected void handleError(Throwable t, T item) {
        LOGGER.warn("Consumer '{}' failed on '{}'.", _consumer, item, t);
    }
}
