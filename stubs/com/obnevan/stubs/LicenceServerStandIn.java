package com.obnevan.stubs;

import com.obnevan.connector.api.v1.Endpoints;
import com.obnevan.keyutil.AddressInfo;
import com.obnevan.keyutil.KeyUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence server that hands out certificates for license keys: it refuses every one.
 * GET /connector/v1/KEY is answered with 403 and a one-line body; anything else with 404.
 */
public final class LicenceServerStandIn {

    private LicenceServerStandIn() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java -cp \"classpath/*\" com.obnevan.stubs.LicenceServerStandIn PORT");
            System.exit(1);
        }
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(Endpoints.V1_PATH + "/", exchange -> {
            String key = exchange.getRequestURI().getPath().substring(Endpoints.V1_PATH.length() + 1);
            boolean keyRequest = "GET".equals(exchange.getRequestMethod()) && !key.isEmpty() && !key.contains("/");
            byte[] body = (keyRequest ? "License key " + key + " is refused." : "Not found.")
                    .concat("\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(keyRequest ? 403 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Licence server stand-in on http://127.0.0.1:" + port + ", a key that names it: "
                + KeyUtil.generateKey(new AddressInfo("127.0.0.1", port)));
    }
}
