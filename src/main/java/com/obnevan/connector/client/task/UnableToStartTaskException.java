/*
 * Checked exception whose message says why a task could not start.
 */
package com.obnevan.connector.client.task;

public class UnableToStartTaskException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnableToStartTaskException(String message) {
        super(message);
    }
}
