package com.obnevan.stubs;

import com.google.common.io.BaseEncoding;
import com.obnevan.connector.api.v1.AgentCredentials;
import com.obnevan.connector.api.v1.Constants;
import com.obnevan.connector.api.v1.Endpoints;
import com.obnevan.connector.api.v1.TaskData;
import com.obnevan.connector.api.v1.TaskResponse;
import com.obnevan.connector.api.v1.TaskTypeReferences;
import com.obnevan.connector.api.v1.encoder.CredentialsEncoder;
import com.obnevan.connector.api.v1.encoder.TaskDataEncoder;
import com.obnevan.connector.api.v1.encoder.TaskResponseEncoder;
import com.obnevan.envoy.api.client.ClientRequest;
import com.obnevan.envoy.api.client.ClientResponse;
import com.obnevan.envoy.api.client.discovery.ClientDiscoveryRequest;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.discovery.AddressRange;
import com.obnevan.envoy.api.common.discovery.IpRangeImpl;
import com.obnevan.envoy.api.common.http.HttpParam;
import com.obnevan.envoy.api.common.http.HttpRequest;
import com.obnevan.envoy.api.common.snmp.SnmpGetParam;
import com.obnevan.envoy.api.common.snmp.SnmpWalkParam;
import com.obnevan.envoy.api.common.tipsi.TipsiParam;
import com.obnevan.envoy.api.common.tipsi.message.CommandHeader;
import com.obnevan.envoy.api.common.tipsi.message.Message;
import com.obnevan.envoy.api.common.tipsi.message.MessageHeader;
import com.obnevan.envoy.api.common.tipsi.message.ResponseHeader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;
import org.snmp4j.smi.OID;

/**
 * Stand-in for the Obnevan server: a websocket endpoint at {@link Endpoints#V1_PATH}, on the port named on its command line, that prints
 * the credentials and task responses that agents send, and sends the tasks typed on its console, one a line.
 */
@ServerEndpoint(value = Endpoints.V1_PATH,
        encoders = {CredentialsEncoder.class, TaskDataEncoder.class, TaskResponseEncoder.class},
        decoders = {CredentialsEncoder.class, TaskDataEncoder.class, TaskResponseEncoder.class})
public class ObnevanServerStandIn {

    private static final String USAGE = "Usage: query HOST PARAM... [NAME=VALUE...]"
            + " | discover FIRST_IP LAST_IP OID [PARAM...] [NAME=VALUE...]"
            + " | cancel ID | cancel ALL_TASKS | shutdown;"
            + " PARAM: snmpget:OID, snmpwalk:OID, http:PATH, tipsi:COMMAND_BYTE:HEXDATA";
    private static final long DISCOVERY_TIMEOUT = 1000;
    private static final long DISCOVERY_INTERVAL = 10;

    private static final Set<Session> SESSIONS = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger TASK_IDS = new AtomicInteger();

    @OnOpen
    public void onOpen(Session session) {
        SESSIONS.add(session);
        System.out.println("agent connected: session " + session.getId());
    }

    @OnMessage
    public void onCredentials(AgentCredentials credentials) {
        System.out.println("credentials: " + credentials);
    }

    @OnMessage
    public void onResponse(TaskResponse<?> response) {
        StringBuilder out = new StringBuilder("task " + response.getId() + " " + response.getState()
                + " progress " + response.getProgress());
        if (response.getData() instanceof ClientResponse) {
            ClientResponse clientResponse = (ClientResponse) response.getData();
            clientResponse.getValue().forEach((param, value) -> out.append("\n  ")
                    .append(param instanceof TipsiParam ? "TipsiParam." + describe(param.getParameter()) : param)
                    .append(" = ").append(value.getStatus()).append(' ').append(describe(value.getValue())));
        }
        System.out.println(out);
    }

    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        SESSIONS.remove(session);
        System.out.println("agent disconnected: session " + session.getId() + " " + closeReason);
    }

    private static String describe(Object value) {
        if (!(value instanceof Message)) {
            return String.valueOf(value);
        }
        MessageHeader header = ((Message<?>) value).getHeader();
        String description = String.format("command 0x%02x", header.getCommandOrLu());
        if (header instanceof ResponseHeader) {
            ResponseHeader responseHeader = (ResponseHeader) header;
            description = "ResponseHeader " + responseHeader.getCommandDataCheck() + " "
                    + responseHeader.getPrinterStatus() + " " + description;
        }
        return description + " data " + BaseEncoding.base16().lowerCase().encode(((Message<?>) value).getData());
    }

    /**
     * Reads one console line and sends what it says to every connected agent.
     *
     * @return false when the line cannot be read
     */
    private static boolean handle(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (words.length == 2 && words[0].equals("cancel")) {
            send(words[1]);
        } else if (words.length == 1 && words[0].equals("shutdown")) {
            send(Constants.SHUTDOWN);
        } else if (words.length >= 3 && words[0].equals("query")) {
            Map<ConfigParam, ParamValue> config = new HashMap<>();
            config.put(ConfigParam.IP_ADDRESS, ConfigParam.IP_ADDRESS.getValidValue(words[1]));
            List<Param> params = readParams(words, 2, config);
            send(new TaskData<>(nextTaskId(), TaskTypeReferences.QUERY, new ClientRequest(params, config)));
        } else if (words.length >= 4 && words[0].equals("discover")) {
            AddressRange range = new IpRangeImpl(words[1], words[2]);
            Map<ConfigParam, ParamValue> config = new HashMap<>();
            List<Param> params = readParams(words, 4, config);
            send(new TaskData<>(nextTaskId(), TaskTypeReferences.DISCOVER, new ClientDiscoveryRequest(List.of(range),
                    range.size(), DISCOVERY_TIMEOUT, DISCOVERY_INTERVAL, new SnmpGetParam(words[3]), params, config)));
        } else {
            return false;
        }
        return true;
    }

    private static String nextTaskId() {
        return String.valueOf(TASK_IDS.incrementAndGet());
    }

    private static List<Param> readParams(String[] words, int from, Map<ConfigParam, ParamValue> config)
            throws ReflectiveOperationException {
        List<Param> params = new ArrayList<>();
        for (String word : List.of(words).subList(from, words.length)) {
            String[] parts = word.split(":", 3);
            if (word.contains("=")) {
                String[] nameValue = word.split("=", 2);
                ConfigParam param = (ConfigParam) ConfigParam.class.getField(nameValue[0]).get(null);
                config.put(param, param.getValidValue(readValue(nameValue[0], nameValue[1])));
            } else if (parts[0].equals("snmpget") && parts.length == 2) {
                params.add(new SnmpGetParam(parts[1]));
            } else if (parts[0].equals("snmpwalk") && parts.length == 2) {
                params.add(new SnmpWalkParam(parts[1]));
            } else if (parts[0].equals("http") && parts.length == 2) {
                params.add(new HttpParam(HttpRequest.get(parts[1])));
            } else if (parts[0].equals("tipsi") && parts.length == 3) {
                CommandHeader header = new CommandHeader(false, MessageHeader.SourceOrDestination.COMPONENT, true,
                        Integer.decode(parts[1]).byteValue());
                params.add(new TipsiParam(new Message<>(header, BaseEncoding.base16().decode(parts[2].toUpperCase()))));
            } else {
                throw new IllegalArgumentException("Unknown param " + word);
            }
        }
        return params;
    }

    /**
     * Reads a config param's value as the type that its constant declares.
     */
    private static Serializable readValue(String name, String value) throws ReflectiveOperationException {
        Class<?> type = (Class<?>) ((ParameterizedType) ConfigParam.class.getField(name).getGenericType())
                .getActualTypeArguments()[0];
        if (type.isEnum()) {
            return Enum.valueOf(type.asSubclass(Enum.class), value);
        } else if (type == OID.class) {
            return new OID(value);
        } else if (type == String.class || type == Serializable.class) {
            return value;
        }
        return (Serializable) type.getMethod("valueOf", String.class).invoke(null, value);
    }

    private static void send(Object message) throws Exception {
        if (message instanceof TaskData) {
            System.out.println("sent task " + ((TaskData<?>) message).getId() + " " + ((TaskData<?>) message).getType());
        }
        for (Session session : SESSIONS) {
            if (message instanceof String) {
                session.getBasicRemote().sendText((String) message);
            } else {
                session.getBasicRemote().sendObject(message);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -cp \"classpath/*\" com.obnevan.stubs.ObnevanServerStandIn PORT");
            System.exit(1);
        }
        Server server = new Server("127.0.0.1", Integer.parseInt(args[0]), "/", null, ObnevanServerStandIn.class);
        server.start();
        System.out.println("Obnevan server stand-in listening on ws://127.0.0.1:" + args[0] + Endpoints.V1_PATH);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            try {
                if (!line.isBlank() && !handle(line)) {
                    System.out.println(USAGE);
                }
            } catch (Exception e) {
                System.out.println(USAGE + " (" + e + ")");
            }
        }
        Thread.currentThread().join();
    }
}
