package com.obnevan.connector.api.v1;

/**
 * Shared string keys. They are compared by value, so renaming one changes what both ends of the
 * connection must agree on.
 */
public class Constants {


    /**
     * TaskData will be send to all connected Agents
     */
    public static final String ALL_TASKS = "ALL_TASKS";

    /**
     * Shutdown agent
     */
    public static final String SHUTDOWN = "SHUTDOWN";

    /**
     * Agent IP address
     */
    public static final String AGENT_IP = "AGENT_IP";

    /**
     * Agent hostname
     */
    public static final String AGENT_HOSTNAME = "AGENT_HOSTNAME";

}
