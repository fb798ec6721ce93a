package com.vmware.dr.ui.tools.reactive;

import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;

import org.apache.commons.lang.Validate;

/**
 * Represents the result of a promise operation - success or exception.
 *
 * It is basically an either of a generic result and an exception.
 *
 * @param <T> the type of the result
 */
public class PromiseResult<T> {
    /**
     * A null result is allowed and still counts as success, so callers must use isSuccessful
     * rather than a null check.
     */
    public static <T> PromiseResult<T> fromResult(final T result) {
        return new PromiseResult<>(result);
    }

    /**
     * The throwable passes through Exceptions.wrap so that every failure is stored as an
     * Exception, which is what getError returns.
     */
    public static <T> PromiseResult<T> fromException(final Throwable error) {
        Validate.notNull(error, "error");
        return new PromiseResult<>(Exceptions.wrap(error));
    }

    /**
     * The error takes precedence: a non-null error gives a failed result even when a result is
     * also supplied.
     */
    public static <T> PromiseResult<T> fromAny(final T result, final Throwable error) {
        if (error == null) {
            return fromResult(result);
        }
        return fromException(error);
    }

    private final T _result;
    private final Exception _exception;
    private final boolean _isSuccessful;

    private PromiseResult(final T result) {
        _result = result;
        _isSuccessful = true;
        _exception = null;
    }

    private PromiseResult(final Exception exception){
        _result = null;
        _isSuccessful = false;
        _exception = exception;
    }

    public boolean isSuccessful() {
        return _isSuccessful;
    }

    /**
     * Throws on a failed result instead of returning null, so a null here always means a
     * successful null.
     */
    public T getResult() {
        if (! isSuccessful()) {
            throw new IllegalStateException("Failed operation.");
        }
        return _result;
    }

    /**
     * Returns null for a successful result.
     */
    public Exception getError() {
        return _exception;
    }
}
