/*
 * Stream that forwards only the upstream items the predicate accepts; rejected items are dropped
 * silently.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;

import java.util.function.Predicate;

class FilterTransformStream<U> extends TransformStream<U, U> {
    private final Predicate<? super U> _predicate;

    protected FilterTransformStream(final Publisher<U> publisher, final Predicate<? super U> predicate) {
        super(publisher);
        _predicate = predicate;
    }

    @Override
    protected void processNext(U item, Subscriber<? super U> subscriber) {
        // Any Throwable from the predicate is wrapped and reported downstream through onError
        // rather than thrown to the upstream caller, and that item is not forwarded.
        boolean test;
        try {
            test = _predicate.test(item);
        } catch (Throwable t) {
            subscriber.onError(Exceptions.wrap(t));
            return;
        }
        if (test) {
            subscriber.onNext(item);
        }
    }
}
