/*
 * Checks how PromiseResult.fromAny chooses between a result and an error, and that fromException
 * keeps a throwable that is not an Exception as the cause of the error it reports.
 */
package com.vmware.dr.ui.tools.reactive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PromiseResultTest {

    @Test
    public void anErrorWinsOverAResultAndFailuresHaveNoResult() {
        Exception err = new Exception("failed");
        // A result and an error are both passed, and the error wins; getResult on the failure
        // throws IllegalStateException instead of returning "ignored".
        PromiseResult<String> failed = PromiseResult.fromAny("ignored", err);
        assertFalse(failed.isSuccessful());
        assertSame(err, failed.getError());
        assertThrows(IllegalStateException.class, failed::getResult);

        // Two nulls count as a success whose result is null.
        PromiseResult<String> succeeded = PromiseResult.fromAny(null, null);
        assertTrue(succeeded.isSuccessful());
        assertNull(succeeded.getResult());
        assertNull(succeeded.getError());

        Error error = new AssertionError("error");
        assertSame(error, PromiseResult.fromException(error).getError().getCause());
    }
}
