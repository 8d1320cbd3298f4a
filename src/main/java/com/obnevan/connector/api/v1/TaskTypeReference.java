package com.obnevan.connector.api.v1;

/**
 * Task type, equal to any other of the same name.
 */
public final class TaskTypeReference extends NamedReference {

    private static final long serialVersionUID = 1L;

    private TaskTypeReference(String name) {
        super(name);
    }

    public static TaskTypeReference get(String name) {
        return new TaskTypeReference(name);
    }
}
