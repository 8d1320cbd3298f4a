/*
 * Walks the SNMP subtree under each parameter's OID with SNMP4J TreeUtils and stores the collected
 * OID-to-variable map as that parameter's value. The PDU factory carries the configured context
 * name and engine ID, or empty ones when unset. A walk that collects nothing adds no entry. An
 * error event other than noSuchName discards everything and returns an empty map. The base class
 * treats that as no result.
 */
package com.obnevan.envoy.snmp.connector;

import com.obnevan.envoy.api.client.NoResponseException;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.snmp.SnmpWalkParam;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.PDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

public class SnmpWalkConnector extends AbstractSnmpConnector<Map<OID, Variable>>
{
	
	public SnmpWalkConnector()
	{
		super(SnmpWalkParam.class);
	}
	
	@Override
	protected Map<Param<OID, Map<OID, Variable>>, ParamValue<Map<OID, Variable>>> retrieveParams(Collection<? extends Param<OID, Map<OID, Variable>>> params, Map<ConfigParam, ParamValue> config,
			Snmp snmp, Target target, boolean ignoreNonresponding) throws NoResponseException
	{
		Map<Param<OID, Map<OID, Variable>>, ParamValue<Map<OID, Variable>>> result = new HashMap<>();
		PDUFactory pduFactory = getPDUFactory(config);
		TreeUtils treeUtils = new TreeUtils(snmp, pduFactory);
		// Agents that return OIDs out of increasing order don't end the walk with an error.
		treeUtils.setIgnoreLexicographicOrder(true);
		for (Param<OID, Map<OID, Variable>> param : params)
		{
			List<TreeEvent> treeEvents = treeUtils.getSubtree(target, param.getParameter());
			Map<OID, Variable> oidVariableMap = getOidVariableMap(target.getAddress(), treeEvents, ignoreNonresponding);
			// Null marks an error event, and results already gathered for earlier parameters are
			// thrown away too.
			if (oidVariableMap == null)
			{
				// Return empty result
				return Collections.emptyMap();
			}
			if (!oidVariableMap.isEmpty())
			{
				// The map is non-empty here, so getValue always returns a valid value at this
				// point.
				result.put(param, getValue(param, oidVariableMap));
			}
		}
		return result;
	}
	
	private PDUFactory getPDUFactory(Map<ConfigParam, ParamValue> config)
	{
		String context = ConfigParam.SNMP_CONTEXT.get(config).getValue(null);
		String contextEngineID = ConfigParam.SNMP_CONTEXT_ENGINE_ID.get(config).getValue(null);
		DefaultPDUFactory defaultPDUFactory = new DefaultPDUFactory();
		if (context != null)
		{
			defaultPDUFactory.setContextName(new OctetString(context));
		}
		else
		{
			// An explicit empty context name when none is configured.
			defaultPDUFactory.setContextName(new OctetString());
		}
		if (contextEngineID != null)
		{
			defaultPDUFactory.setContextEngineID(new OctetString(contextEngineID));
		}
		else
		{
			// An explicit empty engine ID when none is configured.
			defaultPDUFactory.setContextEngineID(new OctetString());
		}
		return defaultPDUFactory;
	}

	private ParamValue<Map<OID, Variable>> getValue(Param<OID, Map<OID, Variable>> param, Map<OID, Variable> map)
	{
		if (map != null && !map.isEmpty())
		{
			return param.getValidValue(map);
		}
		return param.getErrorValue();
	}

	/**
	 * Returns null on the first error event that isn't tolerated. Otherwise it returns the merged
	 * bindings of all events, which may be empty.
	 */
	private Map<OID, Variable> getOidVariableMap(Address address, List<TreeEvent> treeEvents, boolean ignoreNonresponding) throws NoResponseException
	{
		Map<OID, Variable> dictionary = new HashMap<>();
		for (TreeEvent event : treeEvents)
		{
			// Without the flag, a timed-out event counts as an error and ends in the null branch
			// below.
			if (event.getStatus() == TreeEvent.STATUS_TIMEOUT && ignoreNonresponding)
			{
				throw new NoResponseException("No response from address: " + address.toString());
			}
			// An event whose status equals PDU.noSuchName is handled like a successful one, and
			// its bindings, if any, are kept.
			if (!event.isError() || event.getStatus() == PDU.noSuchName)
			{
				VariableBinding[] variableBindings = event.getVariableBindings();
				if (variableBindings != null)
				{
					for (VariableBinding bind : variableBindings)
					{
						OID o = bind.getOid();
						// A later binding for the same OID replaces the earlier one.
						dictionary.put(o, bind.getVariable());
					}
				}
			}
			else
			{
				return null;
			}
		}
		return dictionary;
	}
}
