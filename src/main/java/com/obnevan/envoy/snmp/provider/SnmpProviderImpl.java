/*
 * Wraps one process-wide snmp4j session over a single UDP transport, which starts listening at
 * construction; USM and TSM security models are also registered globally then. getSnmp lazily
 * builds the Snmp instance and puts its own responder ahead of it. That responder passes REPORT
 * PDUs to listeners stored per peer address by registerListener, and drops cached USM users of an
 * engine that reports wrong digests. createTarget builds a v1/v2c community target or a v3 user
 * target, adds the v3 user to the given session's USM, and then sets address, timeout and retries.
 */
package com.obnevan.envoy.snmp.provider;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.SnmpVersion;
import com.obnevan.envoy.snmp.listener.Registration;
import com.obnevan.envoy.snmp.listener.ReportListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.TSM;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Entry point for snmp4j use
 */
public class SnmpProviderImpl implements SnmpProvider {
	private static final Logger LOGGER = Logger.getLogger(SnmpProviderImpl.class.getName());
	private static final int DEFAULT_SNMP_PORT = 161;

	protected Snmp snmp = null;
	private TransportMapping transportMapping;

	/**
	 * Keyed by peer UdpAddress. Each value is a concurrent set, so registering the same listener
	 * twice keeps one entry, and one cancel removes it.
	 */
	private Map<Address, Collection<ReportListener>> reportListeners = new ConcurrentHashMap<>();

	/**
	 * Built eagerly at class load; callers outside subclasses and this package reach it only
	 * through get().
	 */
	private static final SnmpProviderImpl INSTANCE = new SnmpProviderImpl();

	public static SnmpProvider get() {
		return INSTANCE;
	}

	/**
	 * An IOException from creating the UDP transport is logged, not thrown, and a failing listen()
	 * is logged inside init. The USM and TSM share one local engine ID and go into the
	 * process-wide SecurityModels registry.
	 */
	protected SnmpProviderImpl() {
		try {
			transportMapping = new DefaultUdpTransportMapping();
			init();

			OctetString localEngineId = new OctetString(MPv3.createLocalEngineID());
			USM usm = new USM(SecurityProtocols.getInstance(), localEngineId, 0);
			SecurityModels.getInstance().addSecurityModel(usm);
			SecurityModels.getInstance().addSecurityModel(new TSM(localEngineId, false));
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception creating SnmpProviderImpl", e);
		}
	}

	private void init() {
		try {
			transportMapping.listen();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Failed to init transportMapping", e);
		}
	}

	@Override
	public Registration registerListener(InetAddress address, ReportListener reportListener) {
		UdpAddress udpAddress = new UdpAddress(address, DEFAULT_SNMP_PORT);

		// The set is created once per address and never removed from the map, so the get here and
		// the one in cancel always find it.
		reportListeners.computeIfAbsent(udpAddress, e -> Sets.newConcurrentHashSet());
		reportListeners.get(udpAddress).add(reportListener);

		// Cancelling removes only this listener; the possibly empty set stays in the map.
		return () -> reportListeners.get(udpAddress).remove(reportListener);
	}

	@Override
	public void shutdown() {
		try {
			transportMapping.close();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Failed to close transportMapping", e);
		}
	}

	@Override
	public synchronized Snmp getSnmp() {
		if (snmp == null) {
			snmp = new Snmp(transportMapping);
			// Removing the session as a responder and adding it back after the custom one puts the
			// custom responder ahead of it, so reports are seen before the session's own handling.
			snmp.getMessageDispatcher().removeCommandResponder(snmp);
			snmp.getMessageDispatcher().addCommandResponder(event -> {
				try {
					if (event.getPDU() != null && event.getPDU().getType() == PDU.REPORT) {

						// With no set registered for the peer, the empty list makes the fan-out do
						// nothing.
						Collection<ReportListener> reportListener = reportListeners
								.getOrDefault(event.getPeerAddress(), ImmutableList.of());
						reportListener.forEach(l -> l.onReportPDU(event.getPeerAddress(), event.getPDU()));

						// A report carrying the usmStatsWrongDigests counter signals a rejected
						// authentication digest. Every cached user tied to the report's context
						// engine ID is removed; initializeUserTarget adds the user again on the
						// next v3 createTarget.
						if (event.getPDU() instanceof ScopedPDU
								&& event.getPDU().getVariable(SnmpConstants.usmStatsWrongDigests) != null) {
							OctetString contextEngineID = ((ScopedPDU) event.getPDU()).getContextEngineID();

							// Names are collected into a list first and removed afterwards, so the
							// user table is not modified while its entries are being streamed.
							List<OctetString> usersToRemove = snmp.getUSM().getUserTable().getUserEntries().stream()
									.filter((UsmUserEntry e) -> contextEngineID.equals(e.getEngineID()))
									.map(UsmUserEntry::getUserName).collect(Collectors.toList());
							usersToRemove.forEach(u -> snmp.getUSM().removeAllUsers(u, contextEngineID));
						}
					}
				} catch (Exception e) {
					// Any exception, including one thrown by a listener, stops the rest of this
					// fan-out and is logged here instead of reaching the dispatcher.
					LOGGER.log(Level.SEVERE, "Exception during PDU processing", e);
				}
			});
			snmp.getMessageDispatcher().addCommandResponder(snmp);
		}
		return snmp;
	}

	@Override
	public Target createTarget(Snmp snmp, InetAddress ip, SnmpVersion snmpVersion, long snmpTimeoutMillis,
			int retries, Map<ConfigParam, ParamValue> config) {
		// The public overload fixes port 161 and delegates.
		return createTarget(snmp, new UdpAddress(ip, DEFAULT_SNMP_PORT), snmpVersion, snmpTimeoutMillis, retries,
				config);
	}

	/**
	 * Keeps null as null, so a missing password stays absent instead of becoming an OctetString.
	 */
	private static OctetString toOctetString(String s) {
		if (s == null) {
			return null;
		}
		return new OctetString(s);
	}

	private static Target createTarget(Snmp snmp, Address targetAddress, SnmpVersion snmpVersion,
			long snmpTimeoutMillis, int retries, Map<ConfigParam, ParamValue> config) {

		// Address, timeout and retries are applied after the version-specific setup, so they are
		// set the same way for community and user targets.
		Target target = initializeTarget(snmp, snmpVersion, config);

		// creating target
		target.setAddress(targetAddress);
		target.setTimeout(snmpTimeoutMillis);
		target.setRetries(retries);
		return target;
	}

	private static Target initializeTarget(Snmp snmp, SnmpVersion version, Map<ConfigParam, ParamValue> config) {
		// Only SNMP_V3 gets a UserTarget; every other version goes down the community path.
		if (version == SnmpVersion.SNMP_V3) {
			return initializeUserTarget(snmp, config);
		} else {
			return initializeCommunityTarget(version, config);
		}
	}

	private static Target initializeUserTarget(Snmp snmp, Map<ConfigParam, ParamValue> config) {
		UserTarget userTarget = new UserTarget();

		// Both values are optional. Without a security level the target keeps its default, and
		// without a security name no user is added to the USM.
		String securityName = ConfigParam.SNMP_SECURITY_NAME.get(config).getValue(null);
		Integer securityLevel = ConfigParam.SNMP_SECURITY_LEVEL.get(config).getValue(null);
		if (securityLevel != null) {
			userTarget.setSecurityLevel(securityLevel);
		}

		if (securityName != null) {
			userTarget.setSecurityName(new OctetString(securityName));

			OID authProtocol = ConfigParam.SNMP_AUTH_ALGORITHM.get(config).getValue(null);
			OctetString authPass = toOctetString(ConfigParam.SNMP_AUTH_PASSWORD.get(config).getValue(null));
			OID privProtocol = ConfigParam.SNMP_PRIV_ALGORITHM.get(config).getValue(null);
			OctetString privPass = toOctetString(ConfigParam.SNMP_PRIV_PASSWORD.get(config).getValue(null));

			// Auth and privacy are kept only as complete pairs, and privacy needs auth. For
			// example, an auth algorithm with no auth password drops all four values and adds a
			// user with neither. Complete auth with a missing privacy password keeps auth only.
			if (authProtocol == null || authPass == null) {
				authProtocol = null;
				authPass = null;
				privProtocol = null;
				privPass = null;
			} else if (privProtocol == null || privPass == null) {
				privProtocol = null;
				privPass = null;
			}

			// The user goes into the USM of the session passed in, which need not be the one
			// returned by getSnmp.
			snmp.getUSM().addUser(new UsmUser(new OctetString(securityName),
					authProtocol,
					authPass,
					privProtocol,
					privPass));
		}

		return userTarget;
	}

	private static CommunityTarget initializeCommunityTarget(SnmpVersion snmpVersion, Map<ConfigParam, ParamValue> config) {
		CommunityTarget communityTarget = new CommunityTarget();

		// The community defaults to "public" when the config has none.
		String community = ConfigParam.SNMP_COMMUNITY.get(config).getValue("public");
		communityTarget.setCommunity(new OctetString(community));

		switch (snmpVersion) {
		case SNMP_V1:
			communityTarget.setVersion(SnmpConstants.version1);
			break;
		case SNMP_V2C:
		// The single-PDU variant uses the same v2c wire version as SNMP_V2C.
		case SNMP_V2C_SINGLE_PDU:
			communityTarget.setVersion(SnmpConstants.version2c);
			break;
		// Any other version is sent as SNMPv1 after a warning.
		default:
			LOGGER.warning("Unsupported SNMP version " + snmpVersion);
			communityTarget.setVersion(SnmpConstants.version1);
			break;
		}
		return communityTarget;
	}
}
