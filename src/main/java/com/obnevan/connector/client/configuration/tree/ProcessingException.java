/*
 * Checked exception built from either a message or an underlying cause; neither constructor takes
 * both.
 */
package com.obnevan.connector.client.configuration.tree;

public class ProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(Throwable cause) {
        super(cause);
    }
}
