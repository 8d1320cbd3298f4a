package com.obnevan.envoy.discovery;

import java.util.concurrent.Executor;

/**
 * Interface for performing discovery process.
 */
public interface DiscoveryExecutor {

    /**
     * Performs discovery using provided parameters and listeners.
     *
     * @param executor Executor used for performing discovery process.
     * @param request  Request containing all necessary parameters.
     * @throws InterruptedException When discovery process is interrupted.
     */
    void perform(Executor executor, InternalDiscoveryRequest request)
                    throws InterruptedException;

}
