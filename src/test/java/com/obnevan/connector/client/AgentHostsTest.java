/*
 * Drives the agent through its two host entry points, AgentDaemon.main with start and stop
 * commands and an AgentWinService with init, run and stop, against the shared TestServer. Each
 * test waits for the credentials that show the agent connected, stops it, and checks that the
 * server saw a normal close. The service test also checks that severe and warning records reach
 * the service's error and warning callbacks, and info records do not.
 */
package com.obnevan.connector.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnevan.connector.TestServer;
import com.obnevan.connector.api.v1.AgentCredentials;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.websocket.CloseReason;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent under its service hosts, called as the hosts call it.
 */
class AgentHostsTest {

    private static final Logger LOGGER = Logger.getLogger(AgentHostsTest.class.getName());

    private static String serverUrl;

    /**
     * One server for the class; both tests read from its shared queue.
     */
    @BeforeAll
    static void startServer() throws Exception {
        serverUrl = TestServer.start();
    }

    private static void assertClosedNormally() throws InterruptedException {
        // next skips leftover credentials or responses until a close reason arrives.
        assertEquals(CloseReason.CloseCodes.NORMAL_CLOSURE, TestServer.next(CloseReason.class).getCloseCode());
    }

    @Test
    void procrunStartsAndStopsTheDaemonInOneJvm(@TempDir Path directory) throws Exception {
        // The configuration directory is the second argument after start, and main has to return
        // for the test to go on.
        AgentDaemon.main(new String[] {"start", TestServer.configuration(directory, serverUrl).toString()});
        TestServer.next(AgentCredentials.class);

        AgentDaemon.main(new String[] {"stop"});

        assertClosedNormally();
    }

    @Test
    void theServiceRunsUntilStoppedAndSendsWarningsAndErrorsToTheEventLog(@TempDir Path directory) throws Exception {
        // The configuration directory is set as a system property before the service is built.
        System.setProperty("configDir", TestServer.configuration(directory, serverUrl).toString());
        List<String> events = new CopyOnWriteArrayList<>();
        // The overrides record each message the service hands to its error and warning callbacks.
        AgentWinService service = new AgentWinService() {
            @Override
            public void logErrorEvent(String message) {
                events.add("error: " + message);
            }

            @Override
            public void logWarningEvent(String message) {
                events.add("warning: " + message);
            }
        };
        assertTrue(service.init());
        // run goes on its own thread because it returns only once the service is stopped.
        Thread host = new Thread(service::run);
        host.start();
        TestServer.next(AgentCredentials.class);

        service.stop();
        // Bounded join: assertFalse fails instead of the test hanging if run does not return.
        host.join(10000);

        assertFalse(host.isAlive());
        assertClosedNormally();
        // Logged after the stop, so forwarding to the callbacks must outlive the service run.
        LOGGER.severe("severe record");
        LOGGER.warning("warning record");
        LOGGER.info("info record");
        assertTrue(events.stream().anyMatch(e -> e.startsWith("error: ") && e.contains("severe record")), events.toString());
        assertTrue(events.stream().anyMatch(e -> e.startsWith("warning: ") && e.contains("warning record")),
                events.toString());
        assertFalse(events.stream().anyMatch(e -> e.contains("info record")), events.toString());
    }
}
