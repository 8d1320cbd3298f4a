/*
 * Configures logging from a file with two handlers of different levels and formats, logs a FINE
 * and an INFO record, and flushes the root logger's handlers. It then checks each file: the FINE
 * XML handler holds both records, the INFO SIMPLE handler only the INFO one.
 */
package com.obnevan.connector.client.logging;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnevan.connector.client.configuration.Configurator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingConfiguratorTest {

    @TempDir
    Path directory;

    @Test
    void eachHandlerWritesTheRecordsItsLevelLetsThrough() throws Exception {
        Path logs = directory.resolve("logs");
        // Backslashes become slashes because a properties file treats a backslash as an escape
        // character.
        Files.writeString(directory.resolve("log.properties"), "logging.directory=" + logs.toString().replace('\\', '/')
                + "\nlogging.handler.detail.filename=detail.xml\nlogging.handler.detail.level=FINE"
                + "\nlogging.handler.detail.format=XML\nlogging.handler.detail.limit=100000\nlogging.handler.detail.count=1"
                + "\nlogging.handler.main.filename=main.log\nlogging.handler.main.level=INFO"
                + "\nlogging.handler.main.format=SIMPLE\nlogging.handler.main.limit=100000\nlogging.handler.main.count=1\n");

        LoggingConfigurator.configure(new Configurator(directory).getLoggingConfiguration().orElseThrow());
        Logger logger = Logger.getLogger(LoggingConfiguratorTest.class.getName());
        // This record reaches the detail file only if configure lets FINE through the loggers as
        // well as the handler.
        logger.fine("fine record");
        logger.info("info record");
        // Flushing the root handlers writes buffered records before the files are read.
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            handler.flush();
        }

        String detail = Files.readString(logs.resolve("detail.xml"));
        String main = Files.readString(logs.resolve("main.log"));
        assertTrue(detail.contains("<message>fine record</message>") && detail.contains("info record"), detail);
        // The SIMPLE format writes the level and the message as LEVEL: message.
        assertTrue(main.contains("INFO: info record"), main);
        assertFalse(main.contains("fine record"), main);
    }
}
