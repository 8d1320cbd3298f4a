/*
 * Holds an immutable, serializable description of one device discovery: the address ranges to
 * scan, count, timeout and interval values, the SNMP param used to detect a response, the params
 * to request, and the device access config. The constructor copies every collection into a Guava
 * immutable set or map, and the getters return those copies. On serialization, writeReplace writes
 * a SerializedFormV1 holding plain JDK collections instead, and its readResolve rebuilds the
 * request through the constructor. Equality and hashing cover all seven fields.
 */
package com.obnevan.envoy.api.client.discovery;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.discovery.AddressRange;
import com.obnevan.envoy.api.common.snmp.SnmpGetParam;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import org.snmp4j.smi.OID;

/**
 * Definition of a device discovery request.
 */
public final class ClientDiscoveryRequest implements Serializable {

    /**
     * Because writeReplace substitutes SerializedFormV1, the stream carries the nested class's
     * fields and its serialVersionUID, not this class's fields.
     */
    private static final long serialVersionUID = 1L;

    private static final long DEFAULT_TIMEOUT = 1000;
    private static final long DEFAULT_INTERVAL = 10;

    /**
     * Default SNMP query param.
     * @see SnmpGetParam
     */
    private static final SnmpGetParam DEFAULT_PARAM = new SnmpGetParam(new OID(".1.3.6.1.2.1.43.5.1.1.2.1"));

    /**
     * Address range to discover devices in.
     */
    private final ImmutableCollection<AddressRange> range;
    private final long count;
    private final long timeout;
    private final long interval;
    /**
     * Param to be used for response detection.
     */
    private final SnmpGetParam queryParam;
    /**
     * Set of requested parameters.
     */
    private final ImmutableCollection<Param> requestedParams;
    /**
     * Config parameters for device access (e.g. SNMP configuration).
     */
    private final ImmutableMap<ConfigParam,ParamValue> configParams;

    /**
     * Later changes to the caller's collections do not reach this request. The copyOf calls throw
     * NullPointerException for a null collection or any null element, key or value. queryParam is
     * stored as given.
     */
    public ClientDiscoveryRequest(Collection<AddressRange> range, long count, long timeout, long interval,
                                  SnmpGetParam queryParam, Collection<Param> requestedParams,
                                  Map<ConfigParam, ParamValue> configParams) {
        // ImmutableSet.copyOf keeps the first of any equal ranges, in iteration order, so two
        // IpRangeImpl values with the same first and last collapse to one entry.
        this.range = ImmutableSet.copyOf(range);
        this.count = count;
        this.timeout = timeout;
        this.interval = interval;
        this.queryParam = queryParam;
        // Duplicate params, equal by name and class as Param.equals defines, also collapse to a
        // single entry.
        this.requestedParams = ImmutableSet.copyOf(requestedParams);
        this.configParams = ImmutableMap.copyOf(configParams);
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

    public Collection<Param> getRequestParams() {
        return requestedParams;
    }

    public ImmutableMap<ConfigParam, ParamValue> getConfigParams() {
        return configParams;
    }

    @Override
    public String toString() {
        return "ClientDiscoveryRequest{" +
                "range=" + range +
                ", count=" + count +
                ", timeout=" + timeout +
                ", interval=" + interval +
                ", queryParam=" + queryParam +
                ", requestedParams=" + requestedParams +
                ", configParams=" + configParams +
                '}';
    }

    /**
     * The ranges and params are compared as sets and the config as a map, so requests built from
     * the same elements in a different order are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClientDiscoveryRequest that = (ClientDiscoveryRequest) o;
        return count == that.count &&
                timeout == that.timeout &&
                interval == that.interval &&
                Objects.equals(range, that.range) &&
                Objects.equals(queryParam, that.queryParam) &&
                Objects.equals(requestedParams, that.requestedParams) &&
                Objects.equals(configParams, that.configParams);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, count, timeout, interval, queryParam, requestedParams, configParams);
    }

    /**
     * Java serialization writes the returned SerializedFormV1, so the stream contains LinkedList,
     * HashSet and HashMap copies rather than Guava collection types.
     */
    private Object writeReplace() {
        return new SerializedFormV1(range, count, timeout, interval, queryParam, requestedParams, configParams);
    }

    private static final class SerializedFormV1 implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The LinkedList keeps the iteration order of the immutable range set.
         */
        private final LinkedList<AddressRange> range;
        private final long count;
        private final long timeout;
        private final long interval;
        private final SnmpGetParam queryParam;
        private final HashSet<Param> requestedParams;
        private final HashMap<ConfigParam,ParamValue> configParams;

        public SerializedFormV1(ImmutableCollection<AddressRange> range, long count, long timeout, long interval,
                                SnmpGetParam queryParam, ImmutableCollection<Param> requestedParams,
                                ImmutableMap<ConfigParam, ParamValue> configParams) {
            this.range = new LinkedList<>(range);
            this.count = count;
            this.timeout = timeout;
            this.interval = interval;
            this.queryParam = queryParam;
            this.requestedParams = new HashSet<>(requestedParams);
            this.configParams = new HashMap<>(configParams);
        }

        /**
         * Rebuilding through the constructor restores the immutable copies after deserialization.
         * A null configParams becomes an empty map, but a null range or requestedParams makes
         * ImmutableSet.copyOf throw NullPointerException.
         */
        private Object readResolve() {
            var config = configParams != null ? ImmutableMap.copyOf(configParams) : ImmutableMap.<ConfigParam, ParamValue>of();
            return new ClientDiscoveryRequest(ImmutableSet.copyOf(range), count, timeout, interval, queryParam, ImmutableSet.copyOf(requestedParams), config);
        }
    }
}
