/*
 * Command-line entry that starts or stops an agent service held in a static field. "start" takes
 * the configuration directory from the second argument or else from the configDir system property,
 * defaulting to ".". "stop" calls stop on that same static service, so it acts only on a service
 * started earlier in this JVM.
 */
package com.obnevan.connector.client;

import java.io.IOException;

public class AgentDaemon {

    private static final String START = "start";
    private static final String STOP = "stop";

    private static AgentService service;

    /**
     * Exits with status 1, so main never reaches args[0] when no argument was given.
     */
    private static void printInstruction() {
        System.out.println("Arguments: start config_path");
        System.out.println("       or: stop");
        System.exit(1);
    }

    public static void main(String[] args) throws InterruptedException, IOException {
        if (args.length < 1) {
            printInstruction();
        }


        final String command = args[0];
        if (START.equals(command)) {
            final String rootPath;
            if (args.length < 2) {
                System.out.println("Resolving rootPath from property: configDir");
                rootPath = System.getProperty("configDir", ".");
            } else {
                rootPath = args[1];
            }

            start(new String[]{rootPath});
        }

        // A command that is neither "start" nor "stop" passes both checks, and main returns
        // without doing anything.
        if (STOP.equals(command)) {

            if (args.length != 1) {
                printInstruction();
            }

            stop(args);
        }
    }

    public static void start(String[] args) throws InterruptedException, IOException {
        AgentDaemon.service = new AgentService(args[0]);
        AgentDaemon.service.run();
    }

    public static void stop(String[] args) throws InterruptedException, IOException {
        AgentDaemon.service.stop();
    }


}
