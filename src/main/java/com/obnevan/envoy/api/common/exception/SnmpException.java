/*
 * Unchecked wrapper around a cause, which callers need not declare.
 */
package com.obnevan.envoy.api.common.exception;

public class SnmpException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SnmpException(Throwable cause) {
        super(cause);
    }
}
