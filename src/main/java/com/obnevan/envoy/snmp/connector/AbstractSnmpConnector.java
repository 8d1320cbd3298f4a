/*
 * Shared base for the SNMP connectors. The subclass names its parameter class and implements
 * retrieveParams, while this class reads the timeout, retries, version and address from the
 * config. It tries each version from SnmpVersion.proposeVersion in turn until getResult yields a
 * result. Each attempt registers a listener with snmpProvider that collects variable bindings for
 * the target address while retrieveParams runs. The listener is cancelled afterwards. A result
 * carries the config updated with the version that worked, plus an SNMP_ERROR map when some OID
 * was received with more than one binding.
 */
package com.obnevan.envoy.snmp.connector;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.obnevan.envoy.api.client.ConnectorResult;
import com.obnevan.envoy.api.client.HostnameResolver;
import com.obnevan.envoy.api.client.NoResponseException;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.SnmpVersion;
import com.obnevan.envoy.api.common.exception.SnmpException;
import com.obnevan.envoy.snmp.listener.Registration;
import com.obnevan.envoy.snmp.provider.SnmpProvider;
import com.obnevan.envoy.snmp.provider.SnmpProviderImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public abstract class AbstractSnmpConnector<R> implements SnmpConnector<R>
{
	/**
	 * Obtained from SnmpProviderImpl.get(). shutdown passes the shutdown on to it.
	 */
	protected final SnmpProvider snmpProvider = SnmpProviderImpl.get();
	protected final Class<? extends Param<OID, R>> supportedClass;
	
	protected AbstractSnmpConnector(Class<? extends Param<OID, R>> supportedClass)
	{
		this.supportedClass = supportedClass;
	}
	
	@Override
	public Collection<Param<OID, R>> getSupported(Collection<Param> params)
	{
		return ImmutableSet.copyOf(params).stream().filter(supportedClass::isInstance).map(supportedClass::cast).collect(Collectors.toSet());
	}
	
	@Override
	public void shutdown()
	{
		this.snmpProvider.shutdown();
	}
	
	@Override
	public ConnectorResult<OID, R> retrieveParameters(Collection<? extends Param<OID, R>> params, Map<ConfigParam, ParamValue> configParams) throws NoResponseException
	{
		SnmpVersion snmpConfigVersion = ConfigParam.SNMP_VERSION.get(configParams).getValue();
		// Falls back to the provider defaults when the config has no timeout or retries.
		Long snmpTimeout = ConfigParam.SNMP_TIMEOUT.get(configParams).getValue(SnmpProvider.DEFAULT_TIMEOUT);
		Integer snmpRetries = ConfigParam.SNMP_RETRIES.get(configParams).getValue(SnmpProvider.DEFAULT_RETRIES);
		String address = HostnameResolver.getFromConfig(configParams);
		
		NoResponseException exception = null;
		for (SnmpVersion snmpVersion : SnmpVersion.proposeVersion(snmpConfigVersion))
		{
			try
			{
				// Reset on each attempt, so only the last version's failure is kept. Example: with
				// two versions, if the first throws and the second returns null, the call ends
				// with the empty result instead of throwing.
				exception = null;
				ConnectorResult<OID, R> result = getResult(address, params, snmpVersion, snmpTimeout, snmpRetries, configParams);
				// A null result means neither values nor collected bindings came back, so the next
				// version is tried.
				if (result != null)
				{
					return result;
				}
			}
			catch (NoResponseException e)
			{
				exception = e;
			}
		}
		if (exception != null)
		{
			throw exception;
		}
		// Reached when every version returned null, or none was proposed. The config here is
		// empty, not the input config.
		return new ConnectorResult<>(Collections.emptyMap(), Collections.emptyMap());
	}
	
	/**
	 * Returns null when retrieveParams yields no values and no OID was received with more than one
	 * binding. Resolution and I/O failures are rethrown wrapped in SnmpException.
	 */
	protected ConnectorResult<OID, R> getResult(String address, Collection<? extends Param<OID, R>> params, SnmpVersion snmpVersion, Long snmpTimeout, Integer snmpRetries, Map<ConfigParam, ParamValue> config) throws
			NoResponseException
	{
		try
		{
			InetAddress inetAddress = InetAddress.getByName(address);

			// Filled by the listener callback while retrieveParams runs, hence a concurrent set.
			Set<VariableBinding> reports = Sets.newConcurrentHashSet();
			Registration registration = snmpProvider.registerListener(inetAddress, (targetAddress, responsePDU) -> reports.addAll(responsePDU.getVariableBindings()));

			// Defaults to false. When true, the subclasses throw NoResponseException on a timeout,
			// which moves the loop above to the next version.
			Boolean ignoreNonresponding = ConfigParam.IGNORE_NONRESPONDING.get(config).getValue(false);

			Snmp snmp = snmpProvider.getSnmp();
			Target target = snmpProvider.createTarget(snmp, inetAddress, snmpVersion, snmpTimeout, snmpRetries, config);

			Map<Param<OID, R>, ParamValue<R>> result;
			try
			{
				result = retrieveParams(params, config, snmp, target, ignoreNonresponding);
			}
			finally
			{
				// In finally so the listener is removed even when retrieveParams throws.
				registration.cancel();
			}

			HashMap<OID, Variable> reportsAsMap = reportsAsMap(reports);
			if (!result.isEmpty())
			{
				HashMap<ConfigParam, ParamValue> configResult = new HashMap<>(config);
				// Records the version that answered in a copy, leaving the caller's map untouched.
				configResult.put(ConfigParam.SNMP_VERSION, ConfigParam.SNMP_VERSION.getValidValue(snmpVersion));
				if (!reportsAsMap.isEmpty())
				{
					configResult.put(ConfigParam.SNMP_ERROR, ConfigParam.SNMP_ERROR.getValidValue(reportsAsMap));
				}
				return new ConnectorResult<>(result, configResult);
			}
			else if (!reportsAsMap.isEmpty())
			{
				// The returned config holds only SNMP_ERROR and drops the other entries.
				return new ConnectorResult<>(ImmutableMap.of(), ImmutableMap.of(ConfigParam.SNMP_ERROR, ConfigParam.SNMP_ERROR.getValidValue(reportsAsMap)));
			}
		}
		catch (IOException e)
		{
			throw new SnmpException(e);
		}
		return null;
	}
	
	/**
	 * Must return the values it got, or an empty map when it got nothing usable. It may throw
	 * NoResponseException so that the next version is tried.
	 */
	protected abstract Map<Param<OID, R>, ParamValue<R>> retrieveParams(Collection<? extends Param<OID, R>> params, Map<ConfigParam, ParamValue> config, Snmp snmp, Target target, boolean ignoreNonresponding) throws
			IOException, NoResponseException;
	
	/**
	 * Because the input is a set, equal bindings count once. Example: bindings {A=1, A=2, B=5}
	 * group into A with two entries and B with one, giving {A to whichever of its bindings is
	 * listed first}. B is dropped.
	 */
	private HashMap<OID, Variable> reportsAsMap(Collection<VariableBinding> bindings)
	{
		return new HashMap<>(bindings.stream().collect(Collectors.groupingBy(VariableBinding::getOid)).values().stream().filter(l -> l.size() > 1) /* Keep only OIDs reported more than once */
				.map(l -> l.get(0)).collect(Collectors.toMap(VariableBinding::getOid, VariableBinding::getVariable)));
	}
}
