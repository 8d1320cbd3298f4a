/*
 * Immutable, serializable response that pairs parameter values with a config map. It uses the same
 * serialization proxy as ClientRequest: writeReplace writes a nested form of JDK HashMaps, and
 * readResolve rebuilds the response through the constructor.
 */
package com.obnevan.envoy.api.client;

import com.google.common.collect.ImmutableMap;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class ClientResponse implements Serializable {
  private static final long serialVersionUID = 2L;
  private final ImmutableMap<? extends Param, ParamValue> value;
  private final ImmutableMap<ConfigParam, ParamValue> config;

  public ClientResponse(Map<? extends Param, ParamValue> value, ImmutableMap<ConfigParam, ParamValue> config) {
    // The config is stored as given because its type is already immutable; only the value map is
    // copied.
    this.config = config;
    this.value = ImmutableMap.copyOf(value);
  }

  public ImmutableMap<? extends Param, ParamValue> getValue() {
    return value;
  }

  public ImmutableMap<ConfigParam, ParamValue> getConfig() {
    return config;
  }

  @Override
  public String toString() {
    return "ClientResponse{, " +
        "value=" + value +
        ", config=" + config +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ClientResponse that = (ClientResponse) o;
    return Objects.equals(value, that.value) && Objects.equals(config, that.config);
  }

  @Override
  public int hashCode() {
    return Objects.hash(value, config);
  }

  private Object writeReplace() {
    return new SerializedFormV1(value, config);
  }

  private static final class SerializedFormV1 implements Serializable {
    private static final long serialVersionUID = 2L;
    /**
     * The wildcard key type is widened to Param here. The constructor's wildcard parameter accepts
     * it back when the response is rebuilt.
     */
    private final HashMap<Param, ParamValue> value;
    private final HashMap<ConfigParam, ParamValue> config;

    public SerializedFormV1(ImmutableMap<? extends Param, ParamValue> value, ImmutableMap<ConfigParam, ParamValue> config) {
      this.value = new HashMap<>(value);
      this.config = new HashMap<>(config);
    }

    private Object readResolve() {
      return new ClientResponse(ImmutableMap.copyOf(value), ImmutableMap.copyOf(config));
    }
  }
}
