/*
 * Keeps one WebSocket session to the server. It sends the agent credentials on connect, hands
 * incoming tasks to the task executor module and sends task results back. The connect,
 * reportResult, onClose and shutdown methods share the volatile session field: connect sets it,
 * onClose clears it, and the state listener is told true or false so an outer loop can decide when
 * to reconnect. Task data and cancel ids arrive through the two @OnMessage handlers, decoded by
 * the listed encoder classes. Results leave as Java-serialized binary frames and do not pass
 * through an encoder.
 */
package com.obnevan.connector.client.websocket;

import com.obnevan.connector.api.v1.AgentConnector;
import com.obnevan.connector.api.v1.AgentCredentials;
import com.obnevan.connector.api.v1.Constants;
import com.obnevan.connector.api.v1.Endpoints;
import com.obnevan.connector.api.v1.TaskData;
import com.obnevan.connector.api.v1.TaskResponse;
import com.obnevan.connector.api.v1.encoder.CredentialsEncoder;
import com.obnevan.connector.api.v1.encoder.TaskDataEncoder;
import com.obnevan.connector.api.v1.encoder.TaskResponseEncoder;
import com.obnevan.connector.client.configuration.ProxyConfiguration;
import com.obnevan.connector.client.task.TasksExecutorModule;
import com.obnevan.connector.client.task.UnableToStartTaskException;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.Session;

import org.apache.commons.lang3.SerializationUtils;
import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.ClientProperties;
import org.glassfish.tyrus.container.jdk.client.JdkClientContainer;

@ClientEndpoint(encoders = {
        CredentialsEncoder.class,
        TaskDataEncoder.class,
        TaskResponseEncoder.class
},
        decoders = {
                CredentialsEncoder.class,
                TaskDataEncoder.class,
                TaskResponseEncoder.class
        })
public class ConnectorClient implements AgentConnector {
    // In milliseconds; used both as the wait for the connection handshake and as the session's
    // maximum idle time.
    private static final int SESSION_IDLE_TIMEOUT = 60000;
    private static final Logger LOGGER = Logger.getLogger(ConnectorClient.class.getName());

    private final TasksExecutorModule tasksExecutorModule;
    private final String serverUrl;
    private final ProxyConfiguration proxyConfiguration;
    private final ConnectionStateListener connectionStateListener;

    // Volatile because connect and onClose write it while reportResult and shutdown read it,
    // possibly on other threads.
    private volatile Session session;

    public ConnectorClient(TasksExecutorModule tasksExecutorModule, String serverUrl,
                           ProxyConfiguration proxyConfiguration, ConnectionStateListener connectionStateListener) {
        this.tasksExecutorModule = tasksExecutorModule;
        this.serverUrl = serverUrl;
        this.proxyConfiguration = proxyConfiguration;
        this.connectionStateListener = connectionStateListener;
    }

    @Override
    public void connect(Session session, AgentCredentials credentials) {
        LOGGER.info("Trying to connect");
        ClientManager client = ClientManager.createClient(JdkClientContainer.class.getName());
        client.getProperties().put(ClientProperties.REDIRECT_ENABLED, true);
        if (ProxyConfiguration.isEnabled(proxyConfiguration)) {
            LOGGER.info(() -> "Connecting via proxy: " + proxyConfiguration.getProxyHost());
            client.getProperties().put(ClientProperties.PROXY_URI, proxyConfiguration.getProxyHost());
            if (ProxyConfiguration.isAuthRequired(proxyConfiguration)) {
                // Proxy credentials are sent as a Basic Proxy-Authorization header holding the
                // Base64 of "user:password" in UTF-8.
                String authData = proxyConfiguration.getProxyUser() + ":" + proxyConfiguration.getProxyPassword();
                Map<String, String> proxyHeaders = new HashMap<>();
                proxyHeaders.put("Proxy-Authorization", "Basic " +
                        Base64.getEncoder().encodeToString(authData.getBytes(StandardCharsets.UTF_8)));
                client.getProperties().put(ClientProperties.PROXY_HEADERS, proxyHeaders);
            }
        }
        try {
            String serverAddress = serverUrl + Endpoints.V1_PATH;
            LOGGER.info(() -> "Connecting to: " + serverAddress);
            Future<Session> sessionFuture = client.asyncConnectToServer(
                    this,
                    new URI(serverAddress));
            try {
                // Blocks for at most 60 seconds waiting for the handshake to finish.
                this.session = sessionFuture.get(SESSION_IDLE_TIMEOUT, TimeUnit.MILLISECONDS);
                this.session.setMaxIdleTimeout(SESSION_IDLE_TIMEOUT);
                // The credentials are the first message on the new session, sent synchronously
                // before the listener is told whether the session is open.
                this.session.getBasicRemote().sendObject(credentials);
                connectionStateListener.onStateChange(this.session.isOpen());
                if (this.session.isOpen()) {
                    LOGGER.info("Successfully connected");
                }
            } catch (TimeoutException e) {
                LOGGER.info(() -> "Could not connect to the server for" +
                        SESSION_IDLE_TIMEOUT + " ms. Connecting thread will be interrupted.");
                // Cancels the pending handshake with interruption so the connecting thread is
                // stopped.
                sessionFuture.cancel(true);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot connect to server", e);
        }
    }

    @OnMessage
    @Override
    public void sendTask(Session session, TaskData<?> data) {
        // The task module receives this client with the task. A task that cannot start is only
        // logged, and nothing is sent to the server.
        try {
            LOGGER.log(Level.INFO, () -> "Received task: " + data.getId() + ": " + data.getType());
            tasksExecutorModule.startTask(data, this);
        } catch (UnableToStartTaskException e) {
            LOGGER.log(Level.SEVERE, "Exception starting task", e);
        }
    }

    @OnMessage
    @Override
    public void cancel(Session session, String taskId) {
        LOGGER.log(Level.INFO, () -> "Cancelling task: " + taskId);
        // A text message carries either a task id or one of two reserved values: SHUTDOWN ends the
        // whole JVM with status 0, and ALL_TASKS cancels all tasks through the module.
        if (Objects.equals(Constants.SHUTDOWN, taskId)) {
            LOGGER.log(Level.WARNING, "Received shutdown command");
            Runtime.getRuntime().exit(0);
        } else if (Objects.equals(Constants.ALL_TASKS, taskId)) {
            tasksExecutorModule.cancelAllTasks();
        } else {
            tasksExecutorModule.cancelTask(taskId);
        }
    }

    @Override
    public void reportResult(Session session, TaskResponse<?> report) {
        LOGGER.log(Level.INFO, () -> "Reporting result for task: " + report.getId() + ": " + report.getState());
        // The session parameter is ignored. The field is read once into a local so a concurrent
        // onClose cannot null it between the check and the send.
        Session current = this.session;
        if (current == null) {
            LOGGER.log(Level.WARNING, () -> "Not connected, result for task " + report.getId() + " is not reported");
            return;
        }
        // The report is Java-serialized into one binary frame and sent without waiting for the
        // send to complete.
        current.getAsyncRemote().sendBinary(
                ByteBuffer.wrap(SerializationUtils.serialize(report)));
    }

    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        LOGGER.log(Level.SEVERE,
                () -> String.format("Session %s close because of %s", session.getId(), closeReason));
        // Reporting false and clearing the session lets the bootstrap loop reconnect on its next
        // pass.
        connectionStateListener.onStateChange(false);
        this.session = null;
    }

    public void shutdown() {
        LOGGER.info("Shutting down");
        // Closes with a normal-closure code only when a session exists and is open; otherwise it
        // only logs.
        if (session != null && session.isOpen()) {
            try {
                session.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE,
                        "Agent shutdown"));
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception closing session", e);
            }
        }
    }

    @SuppressWarnings("squid:S1609")
    @FunctionalInterface
    public interface ShutdownHandler {
        void call();
    }

    @SuppressWarnings("squid:S1609")
    @FunctionalInterface
    public interface ConnectionStateListener {
        /**
         * Receives true when connect ends with an open session. Receives false when connect finds
         * the session closed or when the session closes.
         */
        void onStateChange(boolean connected);
    }
}
