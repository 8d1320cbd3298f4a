/*
 * Typed source of parameter values: it selects the parameters it supports, then retrieves their
 * values under a config map or throws NoResponseException.
 */
package com.obnevan.envoy.api.client;

import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;

import java.util.Collection;
import java.util.Map;

public interface Connector<P, R> {
  Collection<Param<P, R>> getSupported(Collection<Param> params);

  ConnectorResult<P, R> retrieveParameters(Collection<? extends Param<P, R>> params, Map<ConfigParam, ParamValue> configParams)
      throws NoResponseException;

  void shutdown();
}
