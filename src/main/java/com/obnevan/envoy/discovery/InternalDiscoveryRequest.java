package com.obnevan.envoy.discovery;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.discovery.AddressRange;
import com.obnevan.envoy.api.common.snmp.SnmpGetParam;

import java.net.InetAddress;
import java.util.Collection;

/**
 * Utility class for submitting discovery request to {@link DiscoveryExecutor}.
 */
public final class InternalDiscoveryRequest {

    /**
     * Interface containing listener callbacks for discovery process.
     */
    public interface InternalListener {

        /**
         * Method called on every valid printer found.
         */
        void onFound(InetAddress address);

        /**
         * Method called on every check attempt.
         *
         * @param progress Current progress of discovery process. Field whose range is [0,1] with
         *                 0 indicating that no checking was performed and 1 indicating that all
         *                 attempts are finished.
         */
        void onProgress(double progress);

        /**
         * Method called when all attempts to visit addresses are made.
         */
        void onFinish();

    }

    /**
     * Callbacks are invoked from executor tasks, possibly several at once, so implementations must
     * tolerate concurrent calls.
     */
    private final InternalListener listener;
    private final ImmutableCollection<AddressRange> range;
    /**
     * This is the number of address checks expected. Progress is computed as finished checks /
     * count, and onFinish fires only when the finished checks equal it. It must therefore match
     * the addresses the ranges produce.
     */
    private final long count;
    /**
     * Per-check timeout in milliseconds, passed to AddressChecker.check.
     */
    private final long timeout;
    /**
     * Pause in milliseconds between submitting two address checks.
     */
    private final long interval;
    private final SnmpGetParam queryParam;
    private final ImmutableMap<ConfigParam, ParamValue> configParams;

    public InternalDiscoveryRequest(
                    InternalListener listener,
                    Collection<AddressRange> range,
                    long count,
                    long timeout,
                    long interval,
                    SnmpGetParam queryParam,
                    ImmutableMap<ConfigParam, ParamValue> configParams) {
        this.listener = listener;
        // Duplicate ranges are dropped, and the ImmutableSet keeps the order in which ranges first
        // appeared.
        this.range = ImmutableSet.copyOf(range);
        this.count = count;
        this.timeout = timeout;
        this.interval = interval;
        this.queryParam = queryParam;
        this.configParams = configParams;
    }

    public InternalListener getListener() {
        return listener;
    }

    public ImmutableCollection<AddressRange> getRange() {
        return range;
    }

    public long getCount() {
        return count;
    }

    public long getTimeout() {
        return timeout;
    }

    public long getInterval() {
        return interval;
    }

    public SnmpGetParam getQueryParam() {
        return queryParam;
    }

    public ImmutableMap<ConfigParam, ParamValue> getConfigParams() {
        return configParams;
    }


}
