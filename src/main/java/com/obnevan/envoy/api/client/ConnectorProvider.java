/*
 * Supplies connectors of any parameter and result types as one collection.
 */
package com.obnevan.envoy.api.client;

import java.util.Collection;

public interface ConnectorProvider {
  Collection<Connector<?, ?>> getConnectors();
}
