package com.obnevan.stubs;

import com.obnevan.connector.client.AgentDaemon;

import java.util.concurrent.CountDownLatch;

import sun.misc.Signal;

/**
 * Example of what procrun does for AgentDaemon in its jvm mode: {@code main({"start", dir})}, then
 * {@code main({"stop"})} in the same JVM when the process is asked to stop (Ctrl-C, SIGTERM).
 */
public final class ProcrunHost {

    private ProcrunHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -cp \"classpath/*\" com.obnevan.stubs.ProcrunHost CONFIG_PATH");
            System.exit(1);
        }
        CountDownLatch stopRequested = new CountDownLatch(1);
        for (String signal : new String[] {"INT", "TERM"}) {
            Signal.handle(new Signal(signal), s -> stopRequested.countDown());
        }
        AgentDaemon.main(new String[] {"start", args[0]});
        stopRequested.await();
        AgentDaemon.main(new String[] {"stop"});
        System.exit(0);
    }
}
