/*
 * Checks Exceptions.wrap: an Exception comes back as the same object, any other throwable is
 * wrapped with its message kept and itself as the cause, and null is refused with
 * IllegalArgumentException.
 */
package com.vmware.dr.ui.tools.reactive.impl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

public class ExceptionsTest {

    @Test
    public void wrapPassesExceptionsThroughAndWrapsOtherThrowables() {
        IOException checked = new IOException("io");
        assertSame(checked, Exceptions.wrap(checked));
        Error error = new AssertionError("error");
        Exception wrapped = Exceptions.wrap(error);
        assertSame(error, wrapped.getCause());
        assertEquals("error", wrapped.getMessage());
        assertThrows(IllegalArgumentException.class, () -> Exceptions.wrap(null));
    }
}
