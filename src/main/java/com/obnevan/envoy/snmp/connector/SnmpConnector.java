/*
 * Connector type for parameters addressed by SNMP OID, yielding values of type R.
 */
package com.obnevan.envoy.snmp.connector;

import com.obnevan.envoy.api.client.Connector;

import org.snmp4j.smi.OID;

public interface SnmpConnector<R> extends Connector<OID, R>
{
}
