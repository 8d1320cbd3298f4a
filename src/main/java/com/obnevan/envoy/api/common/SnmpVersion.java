/*
 * Enumerates SNMP protocol versions and chooses which ones to try.
 */
package com.obnevan.envoy.api.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * List of supported versions of SNMP protocol
 */
public enum SnmpVersion {

    SNMP_V1,
    SNMP_V2C,
    SNMP_V2C_SINGLE_PDU,
    SNMP_V3;


    /**
     * With no configured version, tries SNMP_V2C, SNMP_V2C_SINGLE_PDU, then SNMP_V1, never
     * SNMP_V3; otherwise only the configured one.
     */
    public static Collection<SnmpVersion> proposeVersion(SnmpVersion configVersion) {
        if (configVersion == null) {
            return Arrays.asList(SNMP_V2C, SNMP_V2C_SINGLE_PDU, SNMP_V1);
        }
        else {
            return Collections.singleton(configVersion);
        }
    }
}
