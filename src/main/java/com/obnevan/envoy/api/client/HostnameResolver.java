/*
 * Picks a host address from config: the IP_ADDRESS value when present, otherwise the HOSTNAME
 * value, or null when neither yields one.
 */
package com.obnevan.envoy.api.client;

import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.ParamValue;

import java.util.Map;

public final class HostnameResolver {
  private HostnameResolver() {
  }

  public static String getFromConfig(Map<ConfigParam, ParamValue> configParams) {
    String address = ConfigParam.IP_ADDRESS.get(configParams).getValue(null);
    if (address == null) {
      address = ConfigParam.HOSTNAME.get(configParams).getValue(null);
    }
    return address;
  }
}
