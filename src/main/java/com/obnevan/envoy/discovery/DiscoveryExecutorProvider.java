/*
 * Lazily builds a single DiscoveryExecutorImpl holding an SNMPv1 and an SNMPv3 checker, both given
 * SnmpProviderImpl.get(), and returns that same instance on every later call.
 */
package com.obnevan.envoy.discovery;

import com.google.common.collect.ImmutableMap;
import com.obnevan.envoy.api.common.SnmpVersion;
import com.obnevan.envoy.snmp.provider.SnmpProviderImpl;

import org.snmp4j.smi.OID;

public final class DiscoveryExecutorProvider {

    private static DiscoveryExecutor executor;

    public static DiscoveryExecutor get() {
        if (executor == null) {
            final AddressChecker<OID> v1Checker = new SnmpV1AddressChecker(SnmpProviderImpl.get());
            final AddressChecker<OID> v3Checker = new SnmpV3AddressChecker(SnmpProviderImpl.get());
            executor = new DiscoveryExecutorImpl(ImmutableMap.of(
                    SnmpVersion.SNMP_V1, v1Checker,
                    SnmpVersion.SNMP_V3, v3Checker
            ));
        }
        return executor;
    }

    /**
     * Not instantiable; the executor is reached only through get.
     */
    private DiscoveryExecutorProvider() {
    }
}
