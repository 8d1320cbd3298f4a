package com.excelsior.service;

/**
 * Stand-in for Excelsior JET's Windows-service base class, which no registry serves.
 * It keeps only the members that AgentWinService uses and does the host's part from {@link #main(String[])}:
 * it creates the service class named on its command line, calls init(), runs run(), and calls stop()
 * when the JVM is asked to stop (Ctrl-C, SIGTERM). Event-log entries are printed to standard error.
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
        Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
        service.run();
    }
}
