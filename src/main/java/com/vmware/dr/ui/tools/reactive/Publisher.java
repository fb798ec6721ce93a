/*
 * Contract for sources that accept a subscriber and return a cancellable subscription.
 */
package com.vmware.dr.ui.tools.reactive;

public interface Publisher<T> {
    public Subscription<T> subscribe(Subscriber<? super T> subscriber);
}
