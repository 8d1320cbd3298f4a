package com.obnevan.envoy.api.client.discovery;

import com.obnevan.envoy.api.client.ClientResponse;

/**
 * Listener of information about an ongoing discovery and its results.
 * Method {@link #onResult(ClientResponse)} is called for a discovered device, while method {@link #onFinish()} is called once discovery has finished.
 */
public interface ClientDiscoveryListener {
    void onResult(ClientResponse cr);
    /**
     * Progress of an ongoing discovery; its scale is not fixed by this interface.
     */
    void onProgress(double progress);
    void onFinish();
}
