/*
 * Stream that converts each upstream item with the mapper before passing it downstream.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;

import java.util.function.Function;

public class MapTransformStream<U, R> extends TransformStream<U, R> {
    private final Function<? super U, ? extends R> _mapper;

    protected MapTransformStream(final Publisher<U> publisher, final Function<? super U, ? extends R> mapper) {
        super(publisher);
        _mapper = mapper;
    }

    @Override
    protected void processNext(U item, Subscriber<? super R> subscriber) {
        // A mapper exception is wrapped and sent downstream through onError instead of escaping to
        // the caller, and nothing is emitted for that item.
        R mapped;
        try {
            mapped = _mapper.apply(item);
        } catch (Throwable t) {
            subscriber.onError(Exceptions.wrap(t));
            return;
        }
        subscriber.onNext(mapped);
    }
}
