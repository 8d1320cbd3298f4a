/*
 * Checks that the no-argument EnvoyClientImpl constructor registers the HTTP, SNMP and TIPSI
 * connector providers, by reading the messages it logs on its class logger.
 */
package com.obnevan.envoy.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnevan.connector.RecordingHandler;

import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class EnvoyClientImplTest {

    private static final Logger LOGGER = Logger.getLogger(EnvoyClientImpl.class.getName());

    @Test
    void withoutArgumentsItRegistersTheAnnotatedProviders() {
        RecordingHandler log = RecordingHandler.on(LOGGER);

        new EnvoyClientImpl();

        // All messages are joined into one text, so each expected entry is found wherever it was
        // logged, and a failure prints the whole log.
        String registered = log.getRecords().stream().map(LogRecord::getMessage).collect(Collectors.joining("\n"));
        assertTrue(registered.contains("HttpConnectorProvider registered: com.obnevan.envoy.http.connector.HttpConnector"),
                registered);
        // The SNMP provider's entry is checked only for its two connector class names, not for
        // their order.
        assertTrue(registered.contains("SnmpConnectorProvider registered: ")
                && registered.contains("SnmpGetConnector") && registered.contains("SnmpWalkConnector"), registered);
        assertTrue(registered.contains("TipsiConnectorProvider registered: com.obnevan.envoy.tipsi.TipsiConnector"),
                registered);
    }
}
