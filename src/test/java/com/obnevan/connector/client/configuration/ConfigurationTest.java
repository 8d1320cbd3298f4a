/*
 * Writes one configuration file at a time into a temporary directory and reads it back through a
 * new Configurator. Each test checks either the parsed values or, for bad input, an empty result
 * plus a SEVERE record from ConfigurationProcessor naming the property and the problem. The
 * handler is attached once for the class and its records are cleared before each test, so each
 * test sees only its own. The last test runs AgentService to have it rewrite a plain proxy
 * password in encrypted form, then reads it back.
 */
package com.obnevan.connector.client.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnevan.connector.RecordingHandler;
import com.obnevan.connector.client.AgentService;
import com.obnevan.connector.client.configuration.LoggingConfiguration.AppenderConfiguration;
import com.obnevan.connector.client.configuration.LoggingConfiguration.LogFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration files as the agent reads them, through Configurator.
 */
class ConfigurationTest {

    private static final String AGENT_PROPERTIES = "agent.server.url=ws://127.0.0.1:8025\n"
            + "agent.server.reconnectinterval=20000\nagent.logger.stacksize=100\nagent.logger.pushlevel=WARNING\n";
    /**
     * Held in a static field so the logger, and the handler attached to it, stay reachable for the
     * whole class.
     */
    private static final Logger PROCESSOR_LOGGER = Logger.getLogger(ConfigurationProcessor.class.getName());
    private static final RecordingHandler LOG = RecordingHandler.on(PROCESSOR_LOGGER);

    @TempDir
    Path directory;

    @BeforeEach
    void clearLog() {
        // Works because the handler returns its record list itself, and that list allows removal.
        LOG.getRecords().clear();
    }

    private Configurator configurator(String file, String content) throws IOException {
        Files.writeString(directory.resolve(file), content);
        // The Configurator is built after the file is written.
        return new Configurator(directory);
    }

    private static void assertLogged(String... parts) {
        // Passes only if a single SEVERE record contains every given part; parts spread over
        // several records do not count.
        assertTrue(LOG.getRecords().stream().anyMatch(r -> r.getLevel() == Level.SEVERE
                && List.of(parts).stream().allMatch(r.getMessage()::contains)), LOG.getRecords().toString());
    }

    @Test
    void deploymentConfigurationIsRead() throws IOException {
        DeploymentConfiguration configuration = configurator("agent.properties", AGENT_PROPERTIES)
                .getDeploymentConfiguration().orElseThrow();

        assertEquals("ws://127.0.0.1:8025", configuration.getServerUrl());
        assertEquals(20000, configuration.getReconnectInterval());
        assertEquals(Level.WARNING, configuration.getLoggerPushLevel());
        // The cloud GUI URL is optional and absent here, so it comes back empty instead of failing
        // the configuration.
        assertEquals(Optional.empty(), configuration.getCloudGuiUrl());
    }

    @Test
    void aMissingRequiredPropertyIsNamedInTheLog() throws IOException {
        // Renames the server URL key to x, so the required property is missing.
        Configurator configurator = configurator("agent.properties", AGENT_PROPERTIES.replace("agent.server.url", "x"));

        // One missing required property empties the whole deployment configuration.
        assertFalse(configurator.getDeploymentConfiguration().isPresent());
        assertLogged("agent.server.url", "Property is required.");
    }

    @Test
    void aMalformedValueIsNamedInTheLog() throws IOException {
        // The text =20000 appears only in the reconnect interval line, so only that value becomes
        // non-numeric.
        Configurator configurator = configurator("agent.properties", AGENT_PROPERTIES.replace("=20000", "=often"));

        assertFalse(configurator.getDeploymentConfiguration().isPresent());
        // The record names the property and the exception class of the failed parse.
        assertLogged("agent.server.reconnectinterval", "NumberFormatException");
    }

    @Test
    void eachHandlerOfTheMapBecomesAnAppender() throws IOException {
        // The handler names a and b come from the middle part of each logging.handler key; b sets
        // no format.
        LoggingConfiguration configuration = configurator("log.properties", "logging.directory=logs\n"
                + "logging.handler.a.filename=a.log\nlogging.handler.a.level=FINE\nlogging.handler.a.format=XML\n"
                + "logging.handler.a.limit=100\nlogging.handler.a.count=2\n"
                + "logging.handler.b.filename=b.log\nlogging.handler.b.level=INFO\n"
                + "logging.handler.b.limit=100\nlogging.handler.b.count=1\n").getLoggingConfiguration().orElseThrow();

        AppenderConfiguration a = configuration.getAppenderConfigurations().stream()
                .filter(i -> i.getName().equals("a")).findFirst().orElseThrow();
        AppenderConfiguration b = configuration.getAppenderConfigurations().stream()
                .filter(i -> i.getName().equals("b")).findFirst().orElseThrow();
        // Two appenders, one per distinct handler name, found by name whatever their order.
        assertEquals(2, configuration.getAppenderConfigurations().size());
        assertEquals(LogFormat.XML, a.getFormat());
        assertEquals(Level.FINE, a.getLevel());
        // With no format key, b gets SIMPLE.
        assertEquals(LogFormat.SIMPLE, b.getFormat());
        assertEquals("b.log", b.getFilename());
    }

    @Test
    void aHandlerWithoutItsLevelFailsTheLoggingConfiguration() throws IOException {
        // Handler a has a filename, limit and count but no level.
        Configurator configurator = configurator("log.properties", "logging.directory=logs\n"
                + "logging.handler.a.filename=a.log\nlogging.handler.a.limit=100\nlogging.handler.a.count=2\n");

        // A handler missing one required key fails the whole logging configuration, not only that
        // appender.
        assertFalse(configurator.getLoggingConfiguration().isPresent());
        assertLogged("logging.handler.a.level", "Property is required.");
    }

    @Test
    void theProxyFileIsOptional() {
        // With no proxy.properties at all, the result is empty and no SEVERE record is logged.
        assertFalse(new Configurator(directory).getProxyConfiguration().isPresent());
        assertFalse(LOG.getRecords().stream().anyMatch(r -> r.getLevel() == Level.SEVERE));
    }

    @Test
    void aPlainProxyPasswordIsEncryptedOnStartAndReadBack() throws IOException {
        // The password goes in as plain text under proxyPassword.
        Files.writeString(directory.resolve("proxy.properties"),
                "proxyHost=127.0.0.1:8888\nproxyUser=agent\nproxyPassword=proxy-secret\n");

        // no log.properties: the agent stops after it has encrypted the password
        assertThrows(RuntimeException.class, () -> new AgentService(directory.toString()).run());

        // The file was rewritten: a proxyPasswordHash entry replaced the plain value.
        String file = Files.readString(directory.resolve("proxy.properties"));
        assertTrue(file.contains("proxyPasswordHash"), file);
        assertFalse(file.contains("proxy-secret"), file);
        // Reading back turns the hash into the original password again.
        ProxyConfiguration proxy = new Configurator(directory).getProxyConfiguration().orElseThrow();
        assertEquals("proxy-secret", proxy.getProxyPassword());
        assertEquals("http://127.0.0.1:8888", proxy.getProxyHost());
        // A configured user and password make authentication required.
        assertTrue(ProxyConfiguration.isAuthRequired(proxy));
    }
}
