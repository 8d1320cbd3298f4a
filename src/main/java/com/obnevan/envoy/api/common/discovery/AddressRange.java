package com.obnevan.envoy.api.common.discovery;

import java.io.Serializable;

/**
 * List of IP addresses or hostnames; can be used to produce a list of addresses via {@link #iterator()}; and contain an address via {@link #contains(String)}
 */
public interface AddressRange extends Serializable, Iterable<String> {

    /**
     * Checks if address is contained within the range
     * @param address IP address (v4/v6) or hostname
     * @return true, if address (IP address or hostname) is contained within range, false - otherwise
     */
    boolean contains(String address);

    /**
     * Total number of addresses in the range
     * @return total size of range
     */
    int size();
}
