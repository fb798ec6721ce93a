/*
 * Dispatcher that hands each task to an inherited asynchronous consumer, set up to execute it with
 * Runnable::run on the executor from Executors.getExecutor(); tasks that fail are logged.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Dispatcher;
import com.vmware.dr.ui.tools.reactive.impl.utils.Executors;
import com.vmware.dr.ui.tools.utilities.AsyncConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncDispatcherImpl extends AsyncConsumer<Runnable> implements Dispatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncDispatcherImpl.class);

    public AsyncDispatcherImpl() {
        super(Runnable::run, Executors.getExecutor());
    }

    @Override
    public void dispatch(Runnable task) {
        accept(task);
    }

    /**
     * Passing the throwable as the last argument makes SLF4J log its stack trace along with the
     * task.
     */
    @Override
    protected void handleError(Throwable t, Runnable run) {
        LOGGER.warn("Task '{}' failed.", run, t);
    }
}
