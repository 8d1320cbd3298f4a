/*
 * Immutable, serializable report on one task: its id, a progress value, a typed payload and a
 * state reference. T must itself be Serializable so the whole response can pass through the Java
 * serialization in the binary encoders.
 */
package com.obnevan.connector.api.v1;

import java.io.Serializable;

public class TaskResponse<T extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final Double progress;
    private final T data;
    private final TaskStateReference state;

    public TaskResponse(String id, Double progress, T data, TaskStateReference state) {
        this.id = id;
        this.progress = progress;
        this.data = data;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public Double getProgress() {
        return progress;
    }

    public T getData() {
        return data;
    }

    public TaskStateReference getState() {
        return state;
    }
}
