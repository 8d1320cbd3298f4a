package com.obnevan.connector.api.v1;

/**
 * Task state, equal to any other of the same name.
 */
public final class TaskStateReference extends NamedReference {

    private static final long serialVersionUID = 1L;

    private TaskStateReference(String name) {
        super(name);
    }

    public static TaskStateReference get(String name) {
        return new TaskStateReference(name);
    }
}
