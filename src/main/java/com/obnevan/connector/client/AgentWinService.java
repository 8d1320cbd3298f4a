/*
 * Runs the agent as a Windows service and forwards warnings and errors to the Windows event log.
 * The constructor prepares a one-count latch and attaches WinLogHandler to the root logger. init
 * builds the AgentService from the configDir property, and run starts it and then blocks on the
 * latch. stop or shutdown stops the agent and releases the latch so run can return.
 */
package com.obnevan.connector.client;

import com.excelsior.service.WinService;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class AgentWinService extends WinService {


    private static final Logger LOGGER = Logger.getLogger(AgentWinService.class.getName());

    private AgentService bootstrap;
    private CountDownLatch latch;


    public AgentWinService() {
        latch = new CountDownLatch(1);
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        // Attached to the root logger, so records from every logger that passes them up to the
        // root reach the event log at WARNING or above.
        rootLogger.addHandler(new WinLogHandler());

        // this is how service timeout is configured
        setInitTimeout(60000);
    }

    @Override
    protected boolean init() {
        try {
            String rootPath = System.getProperty("configDir", ".");
            bootstrap = new AgentService(rootPath);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception during service init", e);
            // On failure, returns false without calling super.init.
            return false;
        }

        return super.init();
    }

    protected void run() {
        try {
            bootstrap.run();
            // Keeps the service thread waiting, because AgentService.run returns as soon as its
            // client thread has started.
            latch.await();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception during service start", e);
        }
    }

    protected void stop() {
        try {
            bootstrap.stop();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception during service stop", e);
        } finally {
            // Counted down in finally so run is released even when stopping the agent throws.
            latch.countDown();
        }
    }

    protected void shutdown() {
        stop();
    }


    /**
     * Logger to windows event manager
     */
    public class WinLogHandler extends Handler {


        public WinLogHandler() {
            configure();
        }

        private void configure() {
            setLevel(Level.WARNING);
            setFilter(null);
            setFormatter(new SimpleFormatter());
            try {
                setEncoding(null);
            } catch (Exception e) {
                // we doubt it will fail
            }
        }

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            final String formatted = getFormatter().format(record);
            // SEVERE and above go out as error events, and WARNING up to SEVERE as warning events;
            // lower levels were already dropped by isLoggable under the WARNING level.
            if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
                logErrorEvent(formatted);
            } else if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                logWarningEvent(formatted);
            }
        }

        @Override
        public void flush() {

        }

        @Override
        public void close() throws SecurityException {

        }
    }

}
