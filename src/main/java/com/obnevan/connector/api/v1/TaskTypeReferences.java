package com.obnevan.connector.api.v1;

/**
 * Holds the task types the connector recognises; the class is not instantiable.
 */
public class TaskTypeReferences {

    /**
     * Query all monitoring sources via tipsi
     */
    public static final TaskTypeReference QUERY = TaskTypeReference.get("QUERY");

    /**
     * Discovery task
     */
    public static final TaskTypeReference DISCOVER = TaskTypeReference.get("DISCOVER");


    private TaskTypeReferences(){}

}
