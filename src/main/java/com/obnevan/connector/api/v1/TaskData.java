/*
 * Immutable, serializable carrier that pairs a task's id and its type reference with a payload
 * whose class is chosen by the type parameter.
 */
package com.obnevan.connector.api.v1;

import java.io.Serializable;

public class TaskData<T extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final TaskTypeReference type;
    /**
     * The bound on T keeps the whole object serializable, as long as id and type are too.
     */
    private final T data;

    public TaskData(String id, TaskTypeReference type, T data) {
        this.id = id;
        this.type = type;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public TaskTypeReference getType() {
        return type;
    }

    public T getData() {
        return data;
    }
}
