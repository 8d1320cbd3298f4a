/*
 * Shared constants for the four task states, each obtained from TaskStateReference.get with its
 * name; the private constructor prevents instantiation.
 */
package com.obnevan.connector.api.v1;

public class TaskStateReferences {

    /**
     * Task is running.
     */
    public static final TaskStateReference RUNNING = TaskStateReference.get("RUNNING");

    public static final TaskStateReference SUCCEEDED = TaskStateReference.get("SUCCEEDED");

    public static final TaskStateReference FAILED = TaskStateReference.get("FAILED");

    public static final TaskStateReference STOPPED = TaskStateReference.get("STOPPED");

    private TaskStateReferences(){}
}
