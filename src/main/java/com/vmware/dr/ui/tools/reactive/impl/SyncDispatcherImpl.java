/*
 * Runs each task immediately on the caller's thread and logs anything it throws instead of
 * propagating it, so a failing notification never reaches the code that called dispatch.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Dispatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronously executes task in the same thread.
 */
public class SyncDispatcherImpl implements Dispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncDispatcherImpl.class);


    @Override
    public void dispatch(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            LOGGER.warn("Task '{}' failed.", task, t);
        }
    }

}
