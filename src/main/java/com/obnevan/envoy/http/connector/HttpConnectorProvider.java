/*
 * Supplies the HTTP connector: each getConnectors call builds a fresh HttpConnector, with its own
 * HTTP client, in a one-element list.
 */
package com.obnevan.envoy.http.connector;

import com.obnevan.envoy.api.client.Connector;
import com.obnevan.envoy.api.client.ConnectorProvider;
import com.obnevan.envoy.api.client.Provider;

import java.util.Collection;
import java.util.Collections;

@Provider
public final class HttpConnectorProvider implements ConnectorProvider
{
	@Override
	public Collection<Connector<?, ?>> getConnectors()
	{
		return Collections.singletonList(new HttpConnector());
	}
}
