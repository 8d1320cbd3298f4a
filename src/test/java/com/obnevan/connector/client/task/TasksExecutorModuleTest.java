/*
 * Runs the task module end to end over one shared connection. The static setup starts TestServer,
 * builds a TasksExecutorModule on an EnvoyClientImpl with the discovery and SNMP providers,
 * connects a ConnectorClient to the server, and consumes the AgentCredentials message the client
 * sends. Each test then pushes TaskData with TestServer.send and reads the TaskResponse messages
 * the module reports back with TestServer.next. A test cancels a task by sending its id, or
 * Constants.ALL_TASKS, as plain text through sendText. Refused tasks are checked in the
 * ConnectorClient log captured by CLIENT_LOG, not through responses.
 */
package com.obnevan.connector.client.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnevan.connector.RecordingHandler;
import com.obnevan.connector.TestServer;
import com.obnevan.connector.api.v1.AgentCredentials;
import com.obnevan.connector.api.v1.Constants;
import com.obnevan.connector.api.v1.TaskData;
import com.obnevan.connector.api.v1.TaskResponse;
import com.obnevan.connector.api.v1.TaskStateReferences;
import com.obnevan.connector.api.v1.TaskTypeReference;
import com.obnevan.connector.api.v1.TaskTypeReferences;
import com.obnevan.connector.client.websocket.ConnectorClient;
import com.obnevan.envoy.api.client.ClientRequest;
import com.obnevan.envoy.api.client.ClientResponse;
import com.obnevan.envoy.api.client.discovery.ClientDiscoveryRequest;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.ResponseStatus;
import com.obnevan.envoy.api.common.discovery.AddressRange;
import com.obnevan.envoy.api.common.discovery.IpRangeImpl;
import com.obnevan.envoy.api.common.snmp.SnmpGetParam;
import com.obnevan.envoy.client.EnvoyClientImpl;
import com.obnevan.envoy.discovery.DiscoveryExecutorProvider;
import com.obnevan.envoy.snmp.connector.SnmpConnectorProvider;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The module as the agent joins it: tasks come through the real ConnectorClient from a server endpoint,
 * and SNMP is answered by snmpd on 127.0.0.1.
 */
class TasksExecutorModuleTest {

    /**
     * The MIB-2 sysName.0 instance; the tests expect the snmpd they query to answer it with
     * obnevan-test-printer.
     */
    private static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
    /**
     * The MIB-2 sysDescr.0 instance; the tests check only that its status is OK.
     */
    private static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0";
    private static final Logger CLIENT_LOGGER = Logger.getLogger(ConnectorClient.class.getName());
    /**
     * Attached when the class loads, before connect() runs, so the handler keeps every
     * ConnectorClient log entry of the run; the refusal test filters these entries by thrown
     * exception type.
     */
    private static final RecordingHandler CLIENT_LOG = RecordingHandler.on(CLIENT_LOGGER);

    @BeforeAll
    static void connect() throws Exception {
        String serverUrl = TestServer.start();
        TasksExecutorModule module = new TasksExecutorModule(
                new EnvoyClientImpl(DiscoveryExecutorProvider.get(), new SnmpConnectorProvider()));
        // The connected callback ignores its argument; the module passed here is what the tasks
        // from the server reach.
        new ConnectorClient(module, serverUrl, null, connected -> { }).connect(null, new AgentCredentials());
        // connect() sends the agent credentials first; reading that message here means the tests'
        // reads start with task responses.
        TestServer.next(AgentCredentials.class);
    }

    private static TaskData<ClientRequest> query(String id) {
        return new TaskData<>(id, TaskTypeReferences.QUERY, new ClientRequest(
                List.of(new SnmpGetParam(SYS_NAME), new SnmpGetParam(SYS_DESCR)),
                Map.of(ConfigParam.IP_ADDRESS, ConfigParam.IP_ADDRESS.getValidValue("127.0.0.1"))));
    }

    private static TaskData<ClientDiscoveryRequest> discovery(String id, String lastAddress) throws UnknownHostException {
        AddressRange range = new IpRangeImpl("127.0.0.1", lastAddress);
        return new TaskData<>(id, TaskTypeReferences.DISCOVER, new ClientDiscoveryRequest(List.of(range), range.size(),
                1000, 10, new SnmpGetParam(SYS_DESCR), List.of(new SnmpGetParam(SYS_NAME)), Map.of()));
    }

    /**
     * Looks up the sysName get in the response's value map and renders the value found there as
     * text.
     */
    private static String sysName(ClientResponse response) {
        return new SnmpGetParam(SYS_NAME).get(response.getValue()).getValue().toString();
    }

    @Test
    void queryReportsEveryValue() throws Exception {
        TestServer.send(query("query"));

        // The test expects the first response for a query to be its SUCCEEDED result.
        TaskResponse<?> response = TestServer.next(TaskResponse.class);
        assertEquals("query", response.getId());
        assertEquals(TaskStateReferences.SUCCEEDED, response.getState());
        ClientResponse values = (ClientResponse) response.getData();
        assertEquals("obnevan-test-printer", sysName(values));
        assertEquals(ResponseStatus.OK, new SnmpGetParam(SYS_DESCR).get(values.getValue()).getStatus());
    }

    @Test
    void discoveryReportsTheDeviceFoundAndItsProgress() throws Exception {
        TestServer.send(discovery("discovery", "127.0.0.3"));

        List<ClientResponse> devices = new ArrayList<>();
        double progress = 0;
        TaskResponse<?> response;
        // Reads responses until the task succeeds. Every earlier response must be RUNNING and
        // carries either a found device as data or, with null data, a progress value.
        while (!TaskStateReferences.SUCCEEDED.equals((response = TestServer.next(TaskResponse.class)).getState())) {
            assertEquals(TaskStateReferences.RUNNING, response.getState());
            if (response.getData() != null) {
                devices.add((ClientResponse) response.getData());
            } else {
                // Keeping the maximum makes the check independent of the order the progress
                // reports arrive in; the highest must reach 1.0.
                progress = Math.max(progress, response.getProgress());
            }
        }
        assertEquals(1.0, progress);
        assertEquals(1, devices.size());
        assertEquals("127.0.0.1", ConfigParam.IP_ADDRESS.get(devices.get(0).getConfig()).getValue());
        assertEquals("obnevan-test-printer", sysName(devices.get(0)));
    }

    @Test
    void cancelStopsTheTaskAndItReportsNoMore() throws Exception {
        TestServer.send(discovery("cancelled", "127.0.3.255"));
        // Waiting for the first RUNNING report ensures the cancel reaches a task that has already
        // started.
        assertEquals(TaskStateReferences.RUNNING, TestServer.next(TaskResponse.class).getState());

        // A text message holding a task id cancels that task.
        TestServer.sendText("cancelled");

        assertStopped(Set.of("cancelled"));
    }

    @Test
    void allTasksStopsEveryRunningTask() throws Exception {
        TestServer.send(discovery("first", "127.0.3.255"));
        TestServer.send(discovery("second", "127.0.3.255"));
        Set<String> running = new HashSet<>();
        // Both tasks must report before the cancel is sent; the set ignores repeated reports from
        // the same task.
        while (running.size() < 2) {
            running.add(TestServer.next(TaskResponse.class).getId());
        }

        TestServer.sendText(Constants.ALL_TASKS);

        assertStopped(running);
    }

    /**
     * Reads responses until each given id has reported STOPPED, allowing only RUNNING reports in
     * between. It then expects nothing more within the 2000 passed to poll, so a task that keeps
     * reporting after its stop fails the test.
     */
    private static void assertStopped(Set<String> ids) throws InterruptedException {
        Set<String> stopped = new HashSet<>();
        while (!stopped.equals(ids)) {
            TaskResponse<?> response = TestServer.next(TaskResponse.class);
            if (TaskStateReferences.STOPPED.equals(response.getState())) {
                stopped.add(response.getId());
            } else {
                assertEquals(TaskStateReferences.RUNNING, response.getState());
            }
        }
        assertNull(TestServer.poll(2000), "a stopped task reported again");
    }

    @Test
    void refusedTasksAreLoggedAndTheNextOneIsServed() throws Exception {
        // Sends six messages in a row. They are a task of the unknown type PRINT, a DISCOVER task
        // carrying a query's ClientRequest instead of a discovery request, and the discovery with
        // id twice two times, so the second is refused. Then come a cancel of twice and a query
        // that must still be served.
        TestServer.send(new TaskData<>("unknown", TaskTypeReference.get("PRINT"), new ClientRequest(List.of(), Map.of())));
        TestServer.send(new TaskData<>("wrong data", TaskTypeReferences.DISCOVER, query("inner").getData()));
        TestServer.send(discovery("twice", "127.0.3.255"));
        TestServer.send(discovery("twice", "127.0.3.255"));
        TestServer.sendText("twice");
        TestServer.send(query("next"));

        TaskResponse<?> response;
        // The refused tasks give no response, so until the query named next reports, every
        // response must belong to the task twice.
        while (!"next".equals((response = TestServer.next(TaskResponse.class)).getId())) {
            assertEquals("twice", response.getId());
        }
        assertEquals(TaskStateReferences.SUCCEEDED, response.getState());
        List<String> refusals = new ArrayList<>();
        // The three refusals are expected in the order the tasks were sent: unknown type, data of
        // the wrong class, duplicate id.
        CLIENT_LOG.getRecords().stream().filter(r -> r.getThrown() instanceof UnableToStartTaskException)
                .forEach(r -> refusals.add(r.getThrown().getMessage()));
        assertEquals(3, refusals.size(), refusals.toString());
        assertTrue(refusals.get(0).contains("unknown type: PRINT"), refusals.get(0));
        assertTrue(refusals.get(1).contains("data of another class"), refusals.get(1));
        assertTrue(refusals.get(2).contains("already running"), refusals.get(2));
    }

    @Test
    void aStoppedModuleRefusesTasks() {
        // The module is stopped before it needs a client, so a null client is enough to check that
        // startTask then throws.
        TasksExecutorModule module = new TasksExecutorModule(null);
        module.stop();

        assertThrows(UnableToStartTaskException.class, () -> module.startTask(query("late"), null));
    }
}
