/*
 * Exposes the connector through the @Provider-annotated ConnectorProvider hook; each getConnectors
 * call builds a new TipsiConnector, and with it a new command dispatcher.
 */
package com.obnevan.envoy.tipsi;

import com.obnevan.envoy.api.client.Connector;
import com.obnevan.envoy.api.client.ConnectorProvider;
import com.obnevan.envoy.api.client.Provider;

import java.util.Collection;
import java.util.Collections;

@Provider
public final class TipsiConnectorProvider implements ConnectorProvider {
	@Override
	public Collection<Connector<?, ?>> getConnectors() {
		return Collections.singletonList(new TipsiConnector());
	}
}
