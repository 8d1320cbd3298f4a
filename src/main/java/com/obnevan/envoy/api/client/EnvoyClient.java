/*
 * Client contract: answers a ClientRequest with a ClientResponse, runs discovery on a
 * caller-supplied executor that reports to a listener, and shuts down.
 */
package com.obnevan.envoy.api.client;

import com.obnevan.envoy.api.client.discovery.ClientDiscoveryListener;
import com.obnevan.envoy.api.client.discovery.ClientDiscoveryRequest;

import java.util.concurrent.Executor;

public interface EnvoyClient {
  ClientResponse retrieveParams(ClientRequest clientRequest);

  void performDiscovery(Executor executor, ClientDiscoveryRequest request, ClientDiscoveryListener listener);

  void shutdown();
}
