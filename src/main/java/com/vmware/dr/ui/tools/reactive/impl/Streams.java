/*
 * Builds ready-made streams from items or from publishers. Each factory fills a CachingStream with
 * publishNext and completes it before returning it, and any empty input returns one shared stream
 * that is already completed.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.Stream;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

/**
 * Constructors for reactive {@link Stream}s.
 */
public class Streams {

    /**
     * A single completed stream shared by every empty() caller; the raw type allows the cast to
     * any element type, which holds because it never emits an item.
     */
    private static final Stream EMPTY = initEmptyStream();

    private static Stream initEmptyStream() {
        StreamImpl empty = new StreamImpl<>();
        empty.publishComplete();

        return empty;
    }

    public static <T> Stream<T> empty() {
        return (Stream<T>) EMPTY;
    }

    @SafeVarargs
    public static <T> Stream<T> from(Publisher<? extends T>... publishers) {
        return fromCollection(Arrays.asList(publishers));
    }

    /**
     * The publishers become the items of an outer stream, and flatMap with the identity function
     * merges their items into one stream.
     */
    public static <T> Stream<T> fromCollection(Collection<? extends Publisher<? extends T>> publishers) {
        if (publishers.isEmpty()) {
            return empty();
        }
        StreamImpl<Publisher<? extends T>> result = new CachingStream<>();
        for (Publisher<? extends T> p : publishers) {
            result.publishNext(p);
        }
        result.publishComplete();

        return result.flatMap(Function.identity());
    }

    public static <T> Stream<T> from(Collection<T> items) {
        if (items.isEmpty()) {
            return empty();
        }
        // All items are published and the stream is completed before it is returned to the caller.
        StreamImpl<T> result = new CachingStream<>();
        for (T item : items) {
            result.publishNext(item);
        }
        result.publishComplete();

        return result;
    }

    @SafeVarargs
    public static <T> Stream<T> just(T... items) {
        return from(Arrays.asList(items));
    }

}
