/*
 * Immutable, serializable request that holds a set of parameters and a config map. The constructor
 * copies both into Guava immutable collections, which merge duplicate parameters and reject null
 * entries. Serialization goes through a proxy: writeReplace writes a nested form holding plain JDK
 * HashSet and HashMap, and its readResolve builds a new ClientRequest from them, so the stream
 * carries no Guava collection types.
 */
package com.obnevan.envoy.api.client;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

public final class ClientRequest implements Serializable {
  private static final long serialVersionUID = 2L;
  private final ImmutableCollection<Param> requestParams;
  private final ImmutableMap<ConfigParam, ParamValue> configParams;

  public ClientRequest(Collection<Param> requestParams, Map<ConfigParam, ParamValue> configParams) {
    // A collection with repeated parameters keeps one of each, in first-seen order.
    this.requestParams = ImmutableSet.copyOf(requestParams);
    this.configParams = ImmutableMap.copyOf(configParams);
  }

  public Collection<Param> getParams() {
    return requestParams;
  }

  public ImmutableMap<ConfigParam, ParamValue> getConfigParams() {
    return configParams;
  }

  @Override
  public String toString() {
    return "ClientRequest{" +
        "requestParams=" + requestParams +
        ", configParams=" + configParams +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ClientRequest that = (ClientRequest) o;
    // Parameter sets compare by content, so the order of the original collection does not affect
    // equality.
    return Objects.equals(requestParams, that.requestParams) && Objects.equals(configParams, that.configParams);
  }

  @Override
  public int hashCode() {
    return Objects.hash(requestParams, configParams);
  }

  private Object writeReplace() {
    // Java serialization writes this nested form in place of the request itself.
    return new SerializedFormV1(requestParams, configParams);
  }

  private static final class SerializedFormV1 implements Serializable {
    private static final long serialVersionUID = 2L;
    private final HashSet<Param> requestParams;
    private final HashMap<ConfigParam, ParamValue> configParams;

    public SerializedFormV1(ImmutableCollection<Param> requestParams, ImmutableMap<ConfigParam, ParamValue> configParams) {
      this.requestParams = new HashSet<>(requestParams);
      this.configParams = new HashMap<>(configParams);
    }

    /**
     * Rebuilding through the public constructor applies its copying and null checks again.
     */
    private Object readResolve() {
      return new ClientRequest(ImmutableSet.copyOf(requestParams), ImmutableMap.copyOf(configParams));
    }
  }
}
