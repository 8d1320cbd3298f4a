package com.obnevan.connector.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnevan.connector.TestServer;
import com.obnevan.connector.api.v1.AgentCredentials;
import com.obnevan.connector.api.v1.Constants;
import com.obnevan.connector.api.v1.TaskData;
import com.obnevan.connector.api.v1.TaskResponse;
import com.obnevan.connector.api.v1.TaskStateReferences;
import com.obnevan.connector.api.v1.TaskTypeReferences;
import com.obnevan.envoy.api.client.ClientRequest;
import com.obnevan.envoy.api.client.ClientResponse;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.snmp.SnmpGetParam;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentServiceTest {

    @TempDir
    Path directory;

    @Test
    void theAgentConnectsWithItsCredentialsAndAnswersAQuery() throws Exception {
        AgentService agent = new AgentService(TestServer.configuration(directory, TestServer.start()).toString());
        agent.run();
        try {
            AgentCredentials credentials = TestServer.next(AgentCredentials.class);
            assertEquals("test-token", credentials.getAuthToken());
            assertTrue(credentials.getAdditionalParams().containsKey(Constants.AGENT_IP), credentials.toString());

            SnmpGetParam sysName = new SnmpGetParam("1.3.6.1.2.1.1.5.0");
            TestServer.send(new TaskData<>("1", TaskTypeReferences.QUERY, new ClientRequest(List.of(sysName),
                    Map.of(ConfigParam.IP_ADDRESS, ConfigParam.IP_ADDRESS.getValidValue("127.0.0.1")))));

            TaskResponse<?> response = TestServer.next(TaskResponse.class);
            assertEquals(TaskStateReferences.SUCCEEDED, response.getState());
            assertEquals("obnevan-test-printer",
                    sysName.get(((ClientResponse) response.getData()).getValue()).getValue().toString());
        } finally {
            agent.stop();
        }
    }
}
