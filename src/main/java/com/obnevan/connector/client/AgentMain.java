/*
 * Starts the agent from args[0], or from "." when no argument is given, and then adds a shutdown
 * hook that stops it. Extra arguments only print the usage line.
 */
package com.obnevan.connector.client;

public class AgentMain {

    public static void main(String[] args) {

        if (args.length != 1) {
            System.out.println("Usage: java -cp \"classpath/*\" com.obnevan.connector.client.AgentMain [rootPath]");
        }

        final String rootPath;
        if (args.length < 1) {
            System.out.println("Using \".\" as rootPath.");
            rootPath = ".";
        } else {
            rootPath = args[0];
        }

        AgentService bootstrap = new AgentService(rootPath);
        bootstrap.run();


        // Added only after run returns, so a bootstrap that throws registers no hook.
        Runtime.getRuntime().addShutdownHook(new Thread(bootstrap::stop));
    }



}
