/*
 * Turns each upstream item, error and completion into a StreamEvent item, so failures become data.
 * After an error or completion event it completes downstream with cancelled set to false.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.Subscriber;

class MaterializeTransformStream<U> extends TransformStream<U, Stream.StreamEvent<U>> {
    protected MaterializeTransformStream(Publisher<U> publisher) {
        super(publisher);
    }

    @Override
    protected void processNext(U item, Subscriber<? super Stream.StreamEvent<U>> subscriber) {
        subscriber.onNext(new Stream.StreamEvent<U>(Stream.StreamEventType.item, item, null));
    }

    @Override
    protected void processError(Exception exc, Subscriber<? super Stream.StreamEvent<U>> subscriber) {
        subscriber.onNext(new Stream.StreamEvent<U>(Stream.StreamEventType.error, null, exc));
        subscriber.onComplete(false);
    }

    @Override
    protected void processComplete(boolean cancelled, Subscriber<? super Stream.StreamEvent<U>> subscriber) {
        subscriber.onNext(new Stream.StreamEvent<U>(Stream.StreamEventType.complete, null, null));
        subscriber.onComplete(false);
    }
}
