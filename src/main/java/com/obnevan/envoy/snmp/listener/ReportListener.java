/*
 * Callback that receives an SNMP REPORT PDU together with the address of the peer that sent it.
 */
package com.obnevan.envoy.snmp.listener;

import org.snmp4j.PDU;
import org.snmp4j.smi.Address;

@FunctionalInterface
public interface ReportListener {
	void onReportPDU(Address peer, PDU pdu);
}
