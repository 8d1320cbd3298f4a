package com.obnevan.envoy.api.common;

import java.io.Serializable;

import org.snmp4j.smi.OID;

/**
 * Configuration parameters for access to devices (e.g SNMP community string, username for SNMPv3, etc.)
 */
public final class ConfigParam<T extends Serializable> extends Param<String,T> {

    /**
     * Changing this makes streams written with the previous value unreadable.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Version of SNMP protocol.
     */
    public static final ConfigParam<SnmpVersion> SNMP_VERSION = new ConfigParam<>("SNMP_VERSION");

    /**
     * IP address of device.
     */
    public static final ConfigParam<String> IP_ADDRESS = new ConfigParam<>("IP_ADDRESS");

    /**
     * Hostname of device.
     */
    public static final ConfigParam<String> HOSTNAME = new ConfigParam<>("HOSTNAME");

    /**
     * Timeout for TIPSI protocol operation.
     */
    public static final ConfigParam<Long> TIPSI_TIMEOUT = new ConfigParam<>("TIPSI_TIMEOUT");

    /**
     * Timeout for SNMP protocol operation.
     */
    public static final ConfigParam<Long> SNMP_TIMEOUT = new ConfigParam<>("SNMP_TIMEOUT");

    public static final ConfigParam<Integer> SNMP_RETRIES = new ConfigParam<>("SNMP_RETRIES");
    /**
     * Community string for SNMPv1 and SNMPv2c.<br>
     * Examples:<br>
     * SNMP community string: {@code ConfigParam.SNMP_COMMUNITY.getValidValue("public")}
     */
    public static final ConfigParam<String> SNMP_COMMUNITY = new ConfigParam<>("SNMP_COMMUNITY");

    /**
     * Context for SNMPv3.
     */
    public static final ConfigParam<String> SNMP_CONTEXT = new ConfigParam<>("SNMP_CONTEXT");
    /**
     * Context engine ID for SNMPv3.
     */
    public static final ConfigParam<String> SNMP_CONTEXT_ENGINE_ID = new ConfigParam<>("SNMP_CONTEXT_ENGINE_ID");

    /**
     * Security name for SNMPv3.
     */
    public static final ConfigParam<String> SNMP_SECURITY_NAME = new ConfigParam<>("SNMP_SECURITY_NAME");

    public static final ConfigParam<Integer> SNMP_SECURITY_LEVEL = new ConfigParam<>("SNMP_SECURITY_LEVEL");

    public static final ConfigParam<OID> SNMP_AUTH_ALGORITHM = new ConfigParam<>("SNMP_AUTH_ALGORITHM");

    public static final ConfigParam<OID> SNMP_PRIV_ALGORITHM = new ConfigParam<>("SNMP_PRIV_ALGORITHM");

    public static final ConfigParam<String> SNMP_AUTH_PASSWORD = new ConfigParam<>("SNMP_AUTH_PASSWORD");

    public static final ConfigParam<String> SNMP_PRIV_PASSWORD = new ConfigParam<>("SNMP_PRIV_PASSWORD");

    /**
     * Error occurred during SNMP operation.
     */
    public static final ConfigParam<Serializable> SNMP_ERROR = new ConfigParam<>("SNMP_ERROR");

    /**
     * Indicates if non-responding devices are to be ignored.
     */
    public static final ConfigParam<Boolean> IGNORE_NONRESPONDING = new ConfigParam<>("IGNORE_NONRESPONDING");


    /**
     * Creates new param.
     *
     * @param parameter name of the param
     * @see Param
     */
    public ConfigParam(String parameter) {
        // Equality uses only the name and the exact class. A new ConfigParam built with an
        // existing name is therefore the same map key as the matching constant. T must be
        // Serializable so that values can travel inside a serialized request.
        super(parameter);
    }

    @Override
    public String toString() {
        // Prints as the class prefix plus the name, e.g. ConfigParam.SNMP_TIMEOUT.
        return "ConfigParam." + parameter;
    }
}
