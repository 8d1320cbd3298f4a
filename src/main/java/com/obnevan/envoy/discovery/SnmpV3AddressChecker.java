/*
 * Decides whether an address answers an SNMPv3 GET for the query parameter's OID. It builds the
 * target through the SnmpProvider as the v1 checker does, but sends a ScopedPDU whose context name
 * and context engine ID come from the config when present. The same four conditions decide
 * success: no transport error, a response, error status 0, and a reply from the requested address.
 */
package com.obnevan.envoy.discovery;

import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.SnmpVersion;
import com.obnevan.envoy.snmp.provider.SnmpProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

public class SnmpV3AddressChecker implements AddressChecker<OID> {

    private static final Logger LOGGER = Logger.getLogger(SnmpV3AddressChecker.class.getName());

    private final SnmpProvider snmpProvider;

    SnmpV3AddressChecker(SnmpProvider snmpProvider) {
        this.snmpProvider = snmpProvider;
    }

    @Override
    public boolean check(InetAddress address, long timeout,
                         Param<OID, ?> queryParam,
                         Map<ConfigParam, ParamValue> config) {
        Snmp snmp = snmpProvider.getSnmp();
        Target target = snmpProvider.createTarget(
                            snmp,
                            address,
                            SnmpVersion.SNMP_V3,
                            timeout,
                            0, config);
        // SNMPv3 requests need a ScopedPDU, so the context fields are set before the type and
        // binding are added.
        PDU pdu = initializePDU(config);
        pdu.setType(PDU.GET);
        pdu.add(new VariableBinding(queryParam.getParameter()));
        try {
            // Blocks until a reply or the target's timeout; on timeout the response is null and
            // the check returns false.
            ResponseEvent responseEvent = snmp.send(pdu, target);
            return responseEvent.getError() == null
                                && responseEvent.getResponse() != null
                                && responseEvent.getResponse().getErrorStatus() == 0
                                && isResponseFromRequestedAddress(responseEvent, address);
        } catch (IOException e) {
            // An I/O failure is logged and reported as not found.
            LOGGER.log(Level.WARNING, "IOException during address check", e);
            return false;
        }
    }

    /**
     * Rejects replies from any peer other than the requested IP address, including non-IP peers.
     */
    private boolean isResponseFromRequestedAddress(ResponseEvent response,
                                                   InetAddress requestedAddress) {
        return response.getPeerAddress() != null
                            && response.getPeerAddress() instanceof IpAddress
                            && requestedAddress.equals(
                                    ((IpAddress) response.getPeerAddress()).getInetAddress());
    }

    /**
     * Each context field is set only when the config supplies it, since getValue is given null as
     * its fallback; otherwise the ScopedPDU keeps its own defaults.
     */
    private static PDU initializePDU(Map<ConfigParam, ParamValue> config) {
        String context = ConfigParam.SNMP_CONTEXT.get(config).getValue(null);
        String contextEngineID = ConfigParam.SNMP_CONTEXT_ENGINE_ID.get(config).getValue(null);
        final ScopedPDU scopedPDU = new ScopedPDU();
        if (context != null) {
            scopedPDU.setContextName(new OctetString(context));
        }
        if (contextEngineID != null) {
            scopedPDU.setContextEngineID(new OctetString(contextEngineID));
        }
        return scopedPDU;
    }

}
