/*
 * Contract for a shared SNMP service. It registers listeners for REPORT PDUs from a device, hands
 * out the Snmp session and builds a Target for a device, SNMP version and config. shutdown()
 * closes the underlying transport.
 */
package com.obnevan.envoy.snmp.provider;

import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.SnmpVersion;
import com.obnevan.envoy.snmp.listener.Registration;
import com.obnevan.envoy.snmp.listener.ReportListener;

import java.net.InetAddress;
import java.util.Map;

import org.snmp4j.Snmp;
import org.snmp4j.Target;

public interface SnmpProvider {
	long DEFAULT_TIMEOUT = 2000;
	int DEFAULT_RETRIES = 1;

	Registration registerListener(InetAddress address, ReportListener reportListener);

	void shutdown();

	Snmp getSnmp();

	Target createTarget(Snmp snmp, InetAddress ip, SnmpVersion snmpVersion, long snmpTimeoutMillis, int retries,
			Map<ConfigParam, ParamValue> configParams);
}
