/*
 * Starts LicenceServerStandIn on a fixed port, writes a key that encodes that port, and runs the
 * agent twice. While a certificate file exists, the refused download is only logged as a warning
 * and the agent starts and stops. Once the certificate is deleted, run throws a RuntimeException
 * whose root cause carries the same refusal.
 */
package com.obnevan.connector.client.configuration;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnevan.connector.RecordingHandler;
import com.obnevan.connector.TestServer;
import com.obnevan.connector.client.AgentService;
import com.obnevan.keyutil.AddressInfo;
import com.obnevan.keyutil.KeyUtil;
import com.obnevan.stubs.LicenceServerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Enrollment with a license key whose certificate download the licence server refuses.
 */
class CertificateDownloadTest {

    /** Keys encode ports below 17576. */
    private static final int LICENCE_PORT = 17321;
    /**
     * Text that both the logged exception and the root cause of the failure must contain.
     */
    private static final String REFUSAL = "Invalid response code 403";
    private static final Logger DOWNLOADER_LOGGER = Logger.getLogger(ConfigurationDownloader.class.getName());

    @TempDir
    Path directory;

    @Test
    void aRefusalStopsTheAgentOnlyWhenItHasNoCertificate() throws Exception {
        LicenceServerStandIn.main(new String[] {String.valueOf(LICENCE_PORT)});
        // Port 1 for the agent server: the test looks only at the certificate download, not at a
        // connection.
        TestServer.configuration(directory, "ws://127.0.0.1:1");
        // The key encodes the host and port of the licence server started above.
        Files.writeString(directory.resolve(ConfigurationDownloader.KEY_FILE),
                "key=" + KeyUtil.generateKey(new AddressInfo("127.0.0.1", LICENCE_PORT)));
        RecordingHandler log = RecordingHandler.on(DOWNLOADER_LOGGER);

        AgentService agent = new AgentService(directory.toString());
        agent.run();
        agent.stop();
        assertTrue(log.getRecords().stream().anyMatch(r -> r.getLevel() == Level.WARNING
                && r.getThrown().getMessage().contains(REFUSAL)));

        // Removes the certificate file that configuration wrote, so the second run has none.
        Files.delete(directory.resolve("certificate"));
        // A new instance, so nothing read during the first run carries over.
        RuntimeException stopped = assertThrows(RuntimeException.class, () -> new AgentService(directory.toString()).run());
        assertTrue(ExceptionUtils.getRootCause(stopped).getMessage().contains(REFUSAL), stopped::toString);
    }
}
