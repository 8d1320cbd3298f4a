/*
 * Operations over a websocket session: connect with credentials, send a task, cancel one by id,
 * report its result.
 */
package com.obnevan.connector.api.v1;

import javax.websocket.Session;

public interface AgentConnector {

    void connect(Session session, AgentCredentials credentials);

    void sendTask(Session session, TaskData<?> task);

    void cancel(Session session, String id);

    void reportResult(Session session, TaskResponse<?> response);

}
