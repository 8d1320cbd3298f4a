/*
 * WebSocket endpoint on Tyrus for tests: it records the credentials, task responses and close
 * reasons an agent sends in one static queue and keeps the last opened session for sending tasks
 * back. Tests start it on a free loopback port, write an agent configuration pointing at it, then
 * read what arrived with next or poll. The queue and session are static and shared by every server
 * started in the JVM, so items one test leaves unread stay queued for the next, and next skips
 * those of other types.
 */
package com.obnevan.connector;

import com.obnevan.connector.api.v1.AgentCredentials;
import com.obnevan.connector.api.v1.Endpoints;
import com.obnevan.connector.api.v1.TaskData;
import com.obnevan.connector.api.v1.TaskResponse;
import com.obnevan.connector.api.v1.encoder.CredentialsEncoder;
import com.obnevan.connector.api.v1.encoder.TaskDataEncoder;
import com.obnevan.connector.api.v1.encoder.TaskResponseEncoder;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;

/**
 * Server endpoint for tests: keeps what the agent sends, in order, and sends it tasks.
 */
@ServerEndpoint(value = Endpoints.V1_PATH, encoders = TaskDataEncoder.class,
        decoders = {CredentialsEncoder.class, TaskResponseEncoder.class})
public class TestServer {

    // The container builds the endpoint instances, so the state lives in static fields shared by
    // every connection.
    private static final BlockingQueue<Object> RECEIVED = new LinkedBlockingQueue<>();
    // Volatile: set on a container thread in onOpen and read by the test thread in send.
    private static volatile Session session;

    @OnOpen
    public void onOpen(Session openedSession) {
        session = openedSession;
    }

    @OnMessage
    public void onCredentials(AgentCredentials credentials) {
        RECEIVED.add(credentials);
    }

    @OnMessage
    public void onResponse(TaskResponse<?> response) {
        RECEIVED.add(response);
    }

    @OnClose
    public void onClose(CloseReason closeReason) {
        RECEIVED.add(closeReason);
    }

    /**
     * Starts the server on a free port of 127.0.0.1.
     *
     * @return its address, for agent.server.url
     */
    public static String start() throws Exception {
        int port;
        // Binds port 0 to learn a free port and closes the socket before the server binds that
        // port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new Server("127.0.0.1", port, "/", null, TestServer.class).start();
        return "ws://127.0.0.1:" + port;
    }

    /**
     * Writes a configuration folder for an agent that connects to the server at the given address.
     */
    public static Path configuration(Path directory, String serverUrl) throws IOException {
        // Writes the agent properties, with the server URL set to the given address.
        Files.writeString(directory.resolve("agent.properties"), "agent.server.url=" + serverUrl
                + "\nagent.server.reconnectinterval=20000\nagent.logger.stacksize=100\nagent.logger.pushlevel=WARNING\n");
        // Backslashes become slashes because a properties file treats a backslash as an escape
        // character.
        Files.writeString(directory.resolve("log.properties"), "logging.directory="
                + directory.resolve("logs").toString().replace('\\', '/') + "\nlogging.handler.agent.filename=agent.log"
                + "\nlogging.handler.agent.level=INFO\nlogging.handler.agent.limit=1000000\nlogging.handler.agent.count=1\n");
        // The token that AgentServiceTest expects to find in the credentials.
        Files.writeString(directory.resolve("certificate"), "test-token\n");
        return directory;
    }

    /**
     * The next thing of the given type that the agent sent, skipping others.
     */
    public static <T> T next(Class<T> type) throws InterruptedException {
        Object received;
        // Waits up to 30 seconds for each item and discards items of other types; the wait starts
        // over after each discarded item.
        while ((received = RECEIVED.poll(30, TimeUnit.SECONDS)) != null) {
            if (type.isInstance(received)) {
                return type.cast(received);
            }
        }
        // Reached only when 30 seconds pass with nothing arriving.
        throw new AssertionError("The agent sent no " + type.getSimpleName());
    }

    /**
     * What the agent sends within the given time, or null.
     */
    public static Object poll(long millis) throws InterruptedException {
        return RECEIVED.poll(millis, TimeUnit.MILLISECONDS);
    }

    // Needs an agent to have connected first, since the session is set only in onOpen.
    public static void send(TaskData<?> task) throws Exception {
        session.getBasicRemote().sendObject(task);
    }

    public static void sendText(String text) throws IOException {
        session.getBasicRemote().sendText(text);
    }
}
