package com.vmware.dr.ui.tools.reactive;

/**
 * Abstraction interface for an object capable of scheduling units of work to be run at a later time.
 */
public interface Dispatcher {
    /**
     * Enqueues a runnable to be run later.
     * @param run the runnable to be run at a later time
     */
    public void dispatch(Runnable run);
}
