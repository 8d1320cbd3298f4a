/*
 * Exercises the agent end to end and some of its parts alone: a connect-and-query round trip
 * through TestServer, the task encoder refusing a payload that is not a request class, a report on
 * a client that never connected, and an interrupted bootstrap thread that has to stop retrying.
 */
package com.obnevan.connector.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnevan.connector.RecordingHandler;
import com.obnevan.connector.TestServer;
import com.obnevan.connector.api.v1.AgentCredentials;
import com.obnevan.connector.api.v1.Constants;
import com.obnevan.connector.api.v1.TaskData;
import com.obnevan.connector.api.v1.TaskResponse;
import com.obnevan.connector.api.v1.TaskStateReferences;
import com.obnevan.connector.api.v1.TaskTypeReferences;
import com.obnevan.connector.api.v1.encoder.TaskDataEncoder;
import com.obnevan.connector.client.websocket.ConnectorClient;
import com.obnevan.connector.client.websocket.ConnectorClientBootstrap;
import com.obnevan.envoy.api.client.ClientRequest;
import com.obnevan.envoy.api.client.ClientResponse;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.snmp.SnmpGetParam;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.websocket.DecodeException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentServiceTest {

    /**
     * JUnit injects a fresh directory per test and deletes it afterwards.
     */
    @TempDir
    Path directory;

    @Test
    void theAgentConnectsWithItsCredentialsAndAnswersAQuery() throws Exception {
        // A new server per call, but its received queue is static, so items from other tests may
        // come first; next skips them by type.
        AgentService agent = new AgentService(TestServer.configuration(directory, TestServer.start()).toString());
        // run returns while the agent keeps working, so the test carries on on this thread.
        agent.run();
        try {
            AgentCredentials credentials = TestServer.next(AgentCredentials.class);
            assertEquals("test-token", credentials.getAuthToken());
            // The agent adds its own address to the additional params under Constants.AGENT_IP.
            assertTrue(credentials.getAdditionalParams().containsKey(Constants.AGENT_IP), credentials.toString());

            // Object identifier of sysName in the standard MIB-2 system group.
            SnmpGetParam sysName = new SnmpGetParam("1.3.6.1.2.1.1.5.0");
            // A QUERY task's data must be a ClientRequest; this one asks one device, given by IP
            // address, for sysName.
            TestServer.send(new TaskData<>("1", TaskTypeReferences.QUERY, new ClientRequest(List.of(sysName),
                    Map.of(ConfigParam.IP_ADDRESS, ConfigParam.IP_ADDRESS.getValidValue("127.0.0.1")))));

            TaskResponse<?> response = TestServer.next(TaskResponse.class);
            assertEquals(TaskStateReferences.SUCCEEDED, response.getState());
            // Passes only if a device answering SNMP at that address reports this sysName.
            assertEquals("obnevan-test-printer",
                    sysName.get(((ClientResponse) response.getData()).getValue()).getValue().toString());
        } finally {
            // Stops the agent even when an assertion fails, so its threads do not outlive the
            // test.
            agent.stop();
        }
    }

    @Test
    void aTaskCarryingAnotherClassIsRefused() throws Exception {
        TaskDataEncoder encoder = new TaskDataEncoder();
        // Encoding accepts any payload; the class check happens only on decode.
        ByteBuffer task = encoder.encode(new TaskData<>("1", TaskTypeReferences.QUERY, LocalDate.of(2026, 1, 1)));

        assertThrows(DecodeException.class, () -> encoder.decode(task));
    }

    @Test
    void aResultReportedAfterTheConnectionClosedIsDropped() {
        // The URL points at port 1, where the test expects no server, so this client never has a
        // session.
        ConnectorClient client = new ConnectorClient(null, "ws://127.0.0.1:1", null, connected -> { });

        // A report with no open connection has to be dropped rather than throw.
        assertDoesNotThrow(() -> client.reportResult(null,
                new TaskResponse<>("1", 1.0, null, TaskStateReferences.SUCCEEDED)));
    }

    @Test
    void anInterruptedBootstrapStopsReconnecting() throws Exception {
        Logger logger = Logger.getLogger(ConnectorClient.class.getName());
        // The local logger variable keeps the logger reachable, as RecordingHandler.on needs.
        RecordingHandler log = RecordingHandler.on(logger);
        // The bootstrap keeps retrying the connection on its thread; as a daemon thread it cannot
        // keep the JVM alive if the test fails.
        Thread bootstrap = new Thread(new ConnectorClientBootstrap(
                new AgentCredentials("test-token", "1", Set.of(), Map.of()), null, "ws://127.0.0.1:1", null));
        bootstrap.setDaemon(true);
        bootstrap.start();
        // Waits up to 200 × 50 ms, 10 s in all, for the first failed connect, so the interrupt
        // arrives while the bootstrap is retrying.
        for (int i = 0; i < 200 && log.getRecords().stream()
                .noneMatch(r -> "Cannot connect to server".equals(r.getMessage())); i++) {
            Thread.sleep(50);
        }

        // The interrupt has to end the retry loop; join waits at most 5 s before the assertion.
        bootstrap.interrupt();
        bootstrap.join(5000);

        assertFalse(bootstrap.isAlive());
    }
}
