/*
 * Keeps a ConnectorClient connected by retrying every 20 seconds until stopped. The client's state
 * listener writes the connected flag, and run reads it before each attempt. The stop latch both
 * paces the loop and ends it.
 */
package com.obnevan.connector.client.websocket;

import com.obnevan.connector.api.v1.AgentCredentials;
import com.obnevan.connector.client.configuration.ProxyConfiguration;
import com.obnevan.connector.client.task.TasksExecutorModule;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectorClientBootstrap implements Runnable {
    private static final int RECONNECT_INTERVAL = 20000;
    private static final Logger LOGGER = Logger.getLogger(ConnectorClient.class.getName());
    private final ConnectorClient connectorClient;
    private final AgentCredentials agentCredentials;
    /**
     * Written only by the listener lambda handed to the client.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    private CountDownLatch stopLatch = new CountDownLatch(1);

    public ConnectorClientBootstrap(AgentCredentials agentCredentials,
                                    TasksExecutorModule tasksExecutorModule,
                                    String serverUrl,
                                    ProxyConfiguration proxyConfiguration) {
        this.agentCredentials = agentCredentials;
        this.connectorClient = new ConnectorClient(tasksExecutorModule, serverUrl, proxyConfiguration,
                conn -> connected.set(conn));
    }

    @Override
    public void run() {
        // After stop the latch count is zero, so the loop ends and any wait in progress returns at
        // once.
        while (stopLatch.getCount() > 0) {
            try {
                if (!connected.get()) {
                    // Connect can block for up to its 60-second handshake timeout, so one pass can
                    // take that plus the 20-second wait.
                    connectorClient.connect(null, agentCredentials);
                }
                stopLatch.await(RECONNECT_INTERVAL, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "Interrupted!", e);
                // Restores the interrupt flag and leaves the loop.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void stop() {
        // Counting down first wakes run and ends its loop; the open session is then closed.
        stopLatch.countDown();
        connectorClient.shutdown();
    }
}
