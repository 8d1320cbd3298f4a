package com.obnevan.connector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Keeps the records that a logger publishes, for tests to read.
 */
public final class RecordingHandler extends Handler {

    /**
     * Copy-on-write, since loggers publish from any thread while a test reads or clears the list.
     */
    private final List<LogRecord> records = new CopyOnWriteArrayList<>();

    /**
     * Records what the logger publishes; the caller keeps the logger, so that it is not collected.
     */
    public static RecordingHandler on(Logger logger) {
        RecordingHandler handler = new RecordingHandler();
        logger.addHandler(handler);
        return handler;
    }

    /**
     * The live list, not a copy; tests clear it between cases.
     */
    public List<LogRecord> getRecords() {
        return records;
    }

    @Override
    public void publish(LogRecord record) {
        records.add(record);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
