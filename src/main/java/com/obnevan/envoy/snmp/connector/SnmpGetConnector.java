/*
 * Fetches single SNMP values. For each parameter it clones a base PDU, adds that parameter's OID
 * as a GET and sends it synchronously to the target, one PDU at a time. For version 3 the base PDU
 * is a scoped PDU with the optional context name and engine ID; otherwise it is a plain PDU.
 * Replies from the target's address become values keyed by a new SnmpGetParam for each returned
 * OID. With ignoreNonresponding set, the first timeout aborts the whole call with
 * NoResponseException.
 */
package com.obnevan.envoy.snmp.connector;

import com.google.common.collect.ImmutableMap;
import com.obnevan.envoy.api.client.NoResponseException;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.snmp.SnmpGetParam;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpGetConnector extends AbstractSnmpConnector<Variable>
{

    public SnmpGetConnector()
    {
        super(SnmpGetParam.class);
    }

    @Override
    protected Map<Param<OID, Variable>, ParamValue<Variable>> retrieveParams(Collection<? extends Param<OID, Variable>> params,
                                                                             Map<ConfigParam, ParamValue> config, Snmp snmp,
                                                                             Target target,
                                                                             boolean ignoreNonresponding)
            throws IOException, NoResponseException
    {
        Map<Param<OID, Variable>, ParamValue<Variable>> paramValues = new HashMap<>();
        // The target's version decides between a scoped and a plain PDU.
        Collection<PDU> pdus = getPdus(params, target.getVersion(), config);
        for (PDU pdu : pdus)
        {
            ResponseEvent responseEvent = snmp.send(pdu, target);
            // A timed-out send has no peer address. Without the flag, the loop just moves on to
            // the next PDU.
            if (responseEvent.getPeerAddress() == null && ignoreNonresponding)
            {
                throw new NoResponseException("No response from address: " + target.getAddress().toString());
            }
            // The response is checked first, so a timed-out event with no peer never reaches
            // equals. Replies from any other address are dropped.
            if (responseEvent.getResponse() != null && responseEvent.getPeerAddress().equals(target.getAddress()))
            {
                // Keys are new SnmpGetParam objects built from the returned OIDs, not the
                // parameter objects that were sent.
                Map<Param<OID, Variable>, ParamValue<Variable>> result = getResult(responseEvent.getResponse());
                paramValues.putAll(result);
            }
        }
        return paramValues;
    }

    private static Collection<PDU> getPdus(Collection<? extends Param<OID, Variable>> params,
                                           int snmpVersion,
                                           Map<ConfigParam, ParamValue> config)
    {
        String context = ConfigParam.SNMP_CONTEXT.get(config).getValue(null);
        String contextEngineID = ConfigParam.SNMP_CONTEXT_ENGINE_ID.get(config).getValue(null);
        PDU basePDU = getBasePDU(snmpVersion, context, contextEngineID);
        return getSinglePdus(params, basePDU);
    }

    private static PDU getBasePDU(int snmpVersion, String context,
                                  String contextEngineID)
    {
        // Context name and engine ID are set only for version 3, and only when configured.
        if (snmpVersion == SnmpConstants.version3)
        {
            ScopedPDU scopedPDU = new ScopedPDU();
            if (context != null)
            {
                scopedPDU.setContextName(new OctetString(context));
            }
            if (contextEngineID != null)
            {
                scopedPDU.setContextEngineID(new OctetString(contextEngineID));
            }
            return scopedPDU;
        }
        return new PDU();
    }

    private static Collection<PDU> getSinglePdus(Collection<? extends Param<OID, Variable>> params,
                                                 PDU basePDU)
    {
        List<PDU> pdus = new LinkedList<>();
        for (Param<OID, Variable> p : params)
        {
            OID oid = p.getParameter();
            // Cloned so each parameter gets its own PDU holding one binding. Example: three
            // parameters give three PDUs and three round trips.
            PDU pdu = (PDU) basePDU.clone();
            pdu.add(new VariableBinding(oid));
            pdu.setType(PDU.GET);
            pdus.add(pdu);
        }
        return pdus;
    }


    private Map<Param<OID, Variable>, ParamValue<Variable>> getResult(PDU response)
    {
        Map<Param<OID, Variable>, ParamValue<Variable>> result = new HashMap<>();
        if (response != null && response.getVariableBindings() != null)
        {
            for (VariableBinding vb : response.getVariableBindings())
            {
                // Exception bindings, such as noSuchObject or endOfMibView, are skipped, so that
                // OID gets no entry at all rather than an error value.
                if (!vb.isException())
                {
                    result.put(new SnmpGetParam(vb.getOid()), getValue(new SnmpGetParam(vb.getOid()), vb.getVariable()));
                }
            }
            return result;
        }
        return ImmutableMap.of();
    }

    /**
     * A null variable gives the parameter's error value.
     */
    private ParamValue<Variable> getValue(Param<OID, Variable> param, Variable variable)
    {
        if (variable != null)
        {
            return param.getValidValue(variable);
        }
        return param.getErrorValue();
    }
}
