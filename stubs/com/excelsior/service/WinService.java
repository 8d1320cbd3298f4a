package com.excelsior.service;

import sun.misc.Signal;

/**
 * Stand-in for Excelsior JET's Windows-service base class, which no registry serves.
 * It keeps only the members that AgentWinService uses and does the host's part from {@link #main(String[])}:
 * it creates the service class named on its command line, calls init(), runs run(), and calls stop()
 * when the process is asked to stop (Ctrl-C, SIGTERM); the process ends when run() returns.
 * Event-log entries are printed to standard error.
 */
public abstract class WinService {

    /**
     * The stand-in host starts the service without a time limit.
     */
    protected void setInitTimeout(int timeout) {
    }

    protected boolean init() {
        return true;
    }

    protected abstract void run();

    protected abstract void stop();

    protected abstract void shutdown();

    public void logErrorEvent(String message) {
        System.err.println("[event log: error] " + message);
    }

    public void logWarningEvent(String message) {
        System.err.println("[event log: warning] " + message);
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        if (args.length != 1) {
            System.err.println("Usage: java -cp \"classpath/*\" com.excelsior.service.WinService SERVICE_CLASS");
            System.exit(1);
        }
        WinService service = (WinService) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        if (!service.init()) {
            System.err.println("Service " + args[0] + " failed to initialize.");
            System.exit(1);
        }
        // like the service control manager, call stop() while the JVM still runs, then let it end
        for (String signal : new String[] {"INT", "TERM"}) {
            Signal.handle(new Signal(signal), s -> service.stop());
        }
        service.run();
        System.exit(0);
    }
}
