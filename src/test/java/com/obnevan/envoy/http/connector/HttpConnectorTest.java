package com.obnevan.envoy.http.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obnevan.envoy.api.client.ClientRequest;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.ResponseStatus;
import com.obnevan.envoy.api.common.http.HttpParam;
import com.obnevan.envoy.api.common.http.HttpRequest;
import com.obnevan.envoy.api.common.http.HttpResponse;
import com.obnevan.envoy.client.EnvoyClientImpl;
import com.obnevan.envoy.discovery.DiscoveryExecutorProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The HTTP connector as a query reaches it, against a web server on the device's port 80.
 */
class HttpConnectorTest {

    private static final HttpParam STATUS_PAGE = new HttpParam(HttpRequest.get("/status"));

    private static ParamValue<HttpResponse> query(String address) {
        return query(STATUS_PAGE, address);
    }

    private static ParamValue<HttpResponse> query(HttpParam param, String address) {
        EnvoyClientImpl client = new EnvoyClientImpl(DiscoveryExecutorProvider.get(), new HttpConnectorProvider());
        return param.get(client.retrieveParams(new ClientRequest(List.of(param),
                Map.of(ConfigParam.IP_ADDRESS, ConfigParam.IP_ADDRESS.getValidValue(address)))).getValue());
    }

    @Test
    void aPageOfTheDevicesWebServerIsRetrieved() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        // A length of -1 sends 204 with no body; the test then expects empty content rather than
        // null.
        server.createContext("/empty", exchange -> exchange.sendResponseHeaders(204, -1));
        server.createContext("/status", exchange -> {
            byte[] body = "printer ready".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // Sending the exact body length gives a fixed-length response instead of a chunked
            // one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            HttpResponse response = query("127.0.0.1").getValue();

            assertEquals(200, response.getStatus());
            assertEquals("text/plain", response.getMediaType());
            assertEquals("printer ready", new String(response.getContent(), StandardCharsets.UTF_8));
            HttpResponse empty = query(new HttpParam(HttpRequest.get("/empty")), "127.0.0.1").getValue();
            assertEquals(204, empty.getStatus());
            assertEquals(0, empty.getContent().length);
        } finally {
            // Stopping in finally frees port 80 even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void postRequestsWithTheSameBodyAreTheSameParam() {
        // The two requests use separate but equal byte arrays. Finding the value stored under post
        // by looking up same shows that HttpParam equality and hashing compare the body's content.
        HttpParam post = new HttpParam(HttpRequest.post("/print", new byte[] {1, 2}, "text/plain"));
        HttpParam same = new HttpParam(HttpRequest.post("/print", new byte[] {1, 2}, "text/plain"));
        ParamValue<HttpResponse> value = post.getValidValue(new HttpResponse(null, null, 204, null));

        assertEquals(value, same.get(Map.<HttpParam, ParamValue>of(post, value)));
    }

    @Test
    void aDeviceWithoutAWebServerGivesTheErrorValue() {
        assertEquals(ResponseStatus.ERROR, query("127.0.0.2").getStatus());
    }
}
