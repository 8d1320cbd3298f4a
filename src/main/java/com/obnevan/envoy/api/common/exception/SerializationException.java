/*
 * Unchecked exception wrapping a cause, so callers need not declare it.
 */
package com.obnevan.envoy.api.common.exception;

public class SerializationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
