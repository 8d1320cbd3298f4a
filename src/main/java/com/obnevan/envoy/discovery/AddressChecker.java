package com.obnevan.envoy.discovery;

import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;

import java.net.InetAddress;
import java.util.Map;

/**
 * Interface providing check method used for discovery.
 *
 * @param <T> Type of query parameter used for discovery check.
 */
@FunctionalInterface
public interface AddressChecker<T> {

    /**
     * Checks whether printer is present under specified address using provided timeout
     * and query parameter.
     * Returns true if printer is found, false otherwise.
     *
     * @param address              Address to check for printer presence.
     * @param timeout              Millisecond value of timeout.
     * @param queryParam           Parameter used for printer query.
     * @param connectionParameters Connection parameters of SNMP library.
     * @return Whether printer is found for specified address.
     */
    boolean check(InetAddress address,
                  long timeout,
                  Param<T, ?> queryParam,
                  Map<ConfigParam, ParamValue> connectionParameters);

}
