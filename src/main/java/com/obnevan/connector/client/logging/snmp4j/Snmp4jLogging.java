/*
 * Makes SNMP4J send its log messages through java.util.logging.
 */
package com.obnevan.connector.client.logging.snmp4j;

import org.snmp4j.log.JavaLogFactory;
import org.snmp4j.log.LogFactory;

/**
 * Routes SNMP4J's own log into java.util.logging.
 */
public final class Snmp4jLogging {

    private Snmp4jLogging() {
    }

    public static void configure() {
        LogFactory.setLogFactory(new JavaLogFactory());
    }
}
