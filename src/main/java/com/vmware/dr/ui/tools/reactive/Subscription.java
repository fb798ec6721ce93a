/*
 * Handle pairing a publisher with its subscriber, used to cancel delivery.
 */
package com.vmware.dr.ui.tools.reactive;

public interface Subscription<T> {
    public Publisher<T> getPublisher();

    public Subscriber<? super T> getSubscriber();

    public void cancel();
}
