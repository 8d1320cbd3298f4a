/*
 * Adds one rotating file handler to the root logger for each configured appender. It then lowers
 * the root level to the finest appender level, so records at that level reach the handlers.
 */
package com.obnevan.connector.client.logging;

import com.obnevan.connector.client.configuration.LoggingConfiguration;
import com.obnevan.connector.client.configuration.LoggingConfiguration.AppenderConfiguration;
import com.obnevan.connector.client.configuration.LoggingConfiguration.LogFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.XMLFormatter;

/**
 * Adds a file handler to the root logger for each appender of the logging configuration.
 */
public final class LoggingConfigurator {

    private LoggingConfigurator() {
    }

    public static void configure(LoggingConfiguration configuration) throws IOException {
        // The directory must exist before FileHandler opens files in it.
        Files.createDirectories(configuration.getLogsDirectory());
        Logger rootLogger = Logger.getLogger("");
        Level finest = rootLogger.getLevel();
        for (AppenderConfiguration appender : configuration.getAppenderConfigurations()) {
            // Appends to existing files. The files rotate after `limit` bytes across `count`
            // files.
            FileHandler handler = new FileHandler(
                    configuration.getLogsDirectory().resolve(appender.getFilename()).toString(),
                    appender.getLimit(), appender.getCount(), true);
            handler.setLevel(appender.getLevel());
            handler.setFormatter(appender.getFormat() == LogFormat.XML ? new XMLFormatter() : new SimpleFormatter());
            rootLogger.addHandler(handler);
            // A lower intValue means a finer level. For example, with root at INFO (800) and an
            // appender at FINE (500), the root becomes FINE. The root level is never raised.
            if (appender.getLevel().intValue() < finest.intValue()) {
                finest = appender.getLevel();
            }
        }
        // With no appenders, the root keeps its own level.
        rootLogger.setLevel(finest);
    }
}
