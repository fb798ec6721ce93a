/*
 * Callbacks for receiving streamed items, completion with a cancelled flag, and errors.
 */
package com.vmware.dr.ui.tools.reactive;

public interface Subscriber<T> {
    void onNext(T item);

    void onComplete(boolean cancelled);

    void onError(Exception err);
}
