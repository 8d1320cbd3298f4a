/*
 * Supplies both SNMP connectors, GET and walk, freshly built on each call. First it sets SNMP4J's
 * global report security level strategy, which is static and so applies across the whole JVM.
 */
package com.obnevan.envoy.snmp.connector;

import com.obnevan.envoy.api.client.Connector;
import com.obnevan.envoy.api.client.ConnectorProvider;
import com.obnevan.envoy.api.client.Provider;

import java.util.Arrays;
import java.util.Collection;

import org.snmp4j.SNMP4JSettings;

@Provider
public final class SnmpConnectorProvider implements ConnectorProvider
{
	
	@Override
	public Collection<Connector<?, ?>> getConnectors()
	{
		/* Let SNMP4J send reports with noAuthNoPriv security level when needed */
		SNMP4JSettings.setReportSecurityLevelStrategy(SNMP4JSettings.ReportSecurityLevelStrategy.noAuthNoPrivIfNeeded);
		return Arrays.asList(new SnmpGetConnector(), new SnmpWalkConnector());
	}
}
