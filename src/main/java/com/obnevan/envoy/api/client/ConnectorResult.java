/*
 * Immutable result of one connector call, holding typed parameter values and a config map. Both
 * are copied into Guava immutable maps, so null keys or values are rejected at construction.
 * Unlike ClientResponse, it is not Serializable.
 */
package com.obnevan.envoy.api.client;

import com.google.common.collect.ImmutableMap;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;

import java.util.Map;

public final class ConnectorResult<P, R> {
  private final ImmutableMap<Param<P, R>, ParamValue<R>> value;
  private final ImmutableMap<ConfigParam, ParamValue> config;

  public ConnectorResult(Map<Param<P, R>, ParamValue<R>> value, Map<ConfigParam, ParamValue> config) {
    this.value = ImmutableMap.copyOf(value);
    this.config = ImmutableMap.copyOf(config);
  }

  public ImmutableMap<Param<P, R>, ParamValue<R>> getValue() {
    return value;
  }

  public ImmutableMap<ConfigParam, ParamValue> getConfig() {
    return config;
  }
}
