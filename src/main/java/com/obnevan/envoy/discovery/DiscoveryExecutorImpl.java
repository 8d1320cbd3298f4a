/*
 * Checks every address of a discovery request by submitting one task per address to the given
 * executor, pausing for the request's interval after each submission. The SNMP version from the
 * request config picks the checker. Every task of one perform call shares a counter that drives
 * progress and the single finish callback.
 */
package com.obnevan.envoy.discovery;

import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.SnmpVersion;
import com.obnevan.envoy.api.common.discovery.AddressRange;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.smi.OID;

/**
 * Implementation of discovery executor.
 */
public class DiscoveryExecutorImpl implements DiscoveryExecutor {

    private static final Logger LOGGER = Logger.getLogger(DiscoveryExecutorImpl.class.getName());

    private final Map<SnmpVersion, AddressChecker<OID>> checkers;

    /**
     * Main constructor.
     */
    DiscoveryExecutorImpl(Map<SnmpVersion, AddressChecker<OID>> checkers) {
        this.checkers = checkers;
    }

    @Override
    public void perform(Executor executor, InternalDiscoveryRequest request)
                    throws InterruptedException {
        // getValue is given SNMP_V1 as the fallback when the config carries no version.
        SnmpVersion version = ConfigParam.SNMP_VERSION
                        .get(request.getConfigParams())
                        .getValue(SnmpVersion.SNMP_V1);
        // A version without a registered checker uses the SNMP_V1 checker.
        AddressChecker<OID> checker = checkers.getOrDefault(version, checkers.get(SnmpVersion.SNMP_V1));
        final AtomicInteger currentIndex = new AtomicInteger(0);
        try {
            for (AddressRange range : request.getRange()) {
                for (String addressString : range) {
                    executor.execute(() -> {
                        doCheck(checker, request, addressString, currentIndex);
                    });
                    // Sleeps on the calling thread, e.g. 254 addresses at an interval of 100 ms
                    // take about 25.4 seconds just to submit.
                    Thread.sleep(request.getInterval());
                }
            }
        } catch (RejectedExecutionException e) {
            // Once the executor refuses a task, the remaining addresses are not submitted.
            LOGGER.log(Level.FINE, "Exception sending discovery task", e);
        }
    }

    private void doCheck(AddressChecker<OID> checker,
                         InternalDiscoveryRequest request, String addressString,
                         AtomicInteger currentIndex) {
        try {
            InetAddress address = InetAddress.getByName(addressString);
            boolean result = checker.check(address,
                    request.getTimeout(),
                    request.getQueryParam(),
                    request.getConfigParams());
            if (result) {
                request.getListener().onFound(address);
            }
        } catch (UnknownHostException e) {
            LOGGER.log(Level.WARNING, "Couldn't resolve hostname " + addressString, e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unexpected exception checking " + addressString, e);
        }
        // Counted whether the check found, missed or threw; with count 4 progress goes 0.25, 0.5,
        // 0.75, 1.0, and onFinish fires only when the counter equals count exactly.
        int current = currentIndex.incrementAndGet();
        request.getListener().onProgress((double) current / request.getCount());
        if (current == request.getCount()) {
            request.getListener().onFinish();
        }
    }
}
