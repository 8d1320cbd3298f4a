/*
 * Collects connectors from providers, then answers parameter requests by handing each requested
 * parameter to whichever connector claims it first in the connector set's iteration order. It also
 * runs discovery that feeds each found address back through the same retrieval. The no-argument
 * constructor scans the com.obnevan.envoy package for classes annotated with Provider and
 * instantiates them reflectively, while the other constructor takes providers and a discovery
 * executor directly. retrieveParams resolves the configured host, then walks the connectors while
 * a shared working set of parameters shrinks as each connector takes its share. performDiscovery
 * wraps the caller's listener so that every found address triggers retrieveParams, and shutdown
 * forwards to every connector.
 */
package com.obnevan.envoy.client;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.obnevan.envoy.api.client.ClientRequest;
import com.obnevan.envoy.api.client.ClientResponse;
import com.obnevan.envoy.api.client.Connector;
import com.obnevan.envoy.api.client.ConnectorProvider;
import com.obnevan.envoy.api.client.ConnectorResult;
import com.obnevan.envoy.api.client.EnvoyClient;
import com.obnevan.envoy.api.client.HostnameResolver;
import com.obnevan.envoy.api.client.NoResponseException;
import com.obnevan.envoy.api.client.Provider;
import com.obnevan.envoy.api.client.discovery.ClientDiscoveryListener;
import com.obnevan.envoy.api.client.discovery.ClientDiscoveryRequest;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.discovery.AddressRange;
import com.obnevan.envoy.discovery.DiscoveryExecutor;
import com.obnevan.envoy.discovery.DiscoveryExecutorProvider;
import com.obnevan.envoy.discovery.InternalDiscoveryRequest;
import com.obnevan.envoy.discovery.InternalDiscoveryRequest.InternalListener;

import eu.infomas.annotation.AnnotationDetector;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the Envoy client interface.
 */
public class EnvoyClientImpl implements EnvoyClient {

    private static final Logger LOGGER = Logger.getLogger(EnvoyClientImpl.class.getName());

    /**
     * Filled once in a constructor and only read afterwards; being a HashSet, connectors equal to
     * one already added are kept once and the visiting order in retrieveParams is the set's
     * iteration order.
     */
    private final Collection<Connector<?, ?>> connectors;
    private final DiscoveryExecutor discoveryExecutor;

    public EnvoyClientImpl() {
        Collection<Connector<?, ?>> connectors = new HashSet<>();
        LOGGER.info("Registering connectors...");

        // A scanning failure is only logged, so the client is still built, possibly with no
        // connectors at all.
        try {
            new AnnotationDetector(new AnnotationDetector.TypeReporter() {

                @Override
                public Class<? extends Annotation>[] annotations() {
                    // Only classes carrying Provider are reported to reportTypeAnnotation.
                    return new Class[] {Provider.class};
                }

                @Override
                public void reportTypeAnnotation(Class<? extends Annotation> annotation,
                                                 String className) {
                    try {
                        // Needs an accessible no-argument constructor; the instance is used only
                        // to obtain its connectors and is not kept.
                        Object o = Class.forName(className).newInstance();
                        if (o instanceof ConnectorProvider) {
                            ConnectorProvider connectorProvider = (ConnectorProvider) o;
                            Collection<Connector<?, ?>> newConnectors =
                                    connectorProvider.getConnectors();
                            connectors.addAll(newConnectors);
                            logRegistration(connectorProvider, newConnectors);
                        } else {
                            LOGGER.log(Level.WARNING,
                                            "Class {0} is annotated with @Provider but not implements ConnectorProvider interface",
                                            className);
                        }
                    } catch (ClassNotFoundException e) {
                        // A reflection failure skips just this class; scanning carries on with the
                        // next annotated class.
                        LOGGER.log(Level.SEVERE, "Exception instantiating connector provider: " + className, e);
                    } catch (InstantiationException e) {
                        LOGGER.log(Level.SEVERE, "Exception instantiating connector provider: " + className, e);
                    } catch (IllegalAccessException e) {
                        LOGGER.log(Level.SEVERE, "Exception instantiating connector provider: " + className, e);
                    }
                }
            }).detect("com.obnevan.envoy");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception scanning annotated classes", e);
        }
        this.connectors = connectors;
        // Uses the shared executor from DiscoveryExecutorProvider, built on its first call.
        this.discoveryExecutor = DiscoveryExecutorProvider.get();
    }

    private void logRegistration(ConnectorProvider provider,
                                 Collection<Connector<?, ?>> connectors) {
        List<String> registered = new LinkedList<>();
        for (Connector conn : connectors) {
            registered.add(conn.getClass().getName());
        }

        LOGGER.info(provider.getClass().getName() + " registered: "
                + Joiner.on(", ").join(registered));
    }

    /**
     * Skips classpath scanning entirely; only the given providers contribute connectors, and the
     * discovery executor is supplied by the caller.
     */
    public EnvoyClientImpl(DiscoveryExecutor discoveryExecutor,
                    ConnectorProvider... providers) {
        Collection<Connector<?, ?>> connectors = new HashSet<>();
        for (ConnectorProvider cp : providers) {
            Collection<Connector<?, ?>> provided = cp.getConnectors();
            connectors.addAll(provided);
            logRegistration(cp, provided);
        }
        this.connectors = connectors;
        this.discoveryExecutor = discoveryExecutor;
    }

    @Override
    public ClientResponse retrieveParams(ClientRequest request) {
        Map<Param, ParamValue> retrieved = new HashMap<>();
        // The response config starts as a mutable copy of the request config, with HOSTNAME and
        // IP_ADDRESS replaced when resolution succeeds.
        Map<ConfigParam, ParamValue> configParams = resolveHostname(request.getConfigParams());
        // Working copy that connectors shrink: getConnectorResult removes what a connector
        // supports, so a later connector is only asked about parameters still left, e.g. with A
        // and B requested and the first visited connector taking A, the next one is asked only
        // about B.
        Collection<Param> params = new HashSet<>(request.getParams());
        for (Connector connector : connectors) {
            try {
                ConnectorResult connectorResult = getConnectorResult(request, params, connector);
                if (connectorResult != null) {
                        // Connectors visited later overwrite earlier values and config entries
                        // that share a key.
                        retrieved.putAll(connectorResult.getValue());
                        configParams.putAll(connectorResult.getConfig());
                }
            } catch (NoResponseException e) {
                // A NoResponseException from any connector ends the loop, so the remaining
                // connectors are not asked; whatever was gathered before is still returned.
                LOGGER.log(Level.INFO, "No response from printer", e);
                break;
            }
        }
        return new ClientResponse(ImmutableMap.copyOf(retrieved),
                ImmutableMap.copyOf(configParams));
    }

    /**
     * Returns null when the connector supports none of the remaining parameters or throws anything
     * other than NoResponseException; that one is rethrown so retrieveParams can stop.
     */
    private <P, R> ConnectorResult<P, R> getConnectorResult(ClientRequest request,
                                                            Collection<Param> params,
                                                            Connector<P, R> connector)
                    throws NoResponseException {
            try {
                Collection<Param<P, R>> supported = connector.getSupported(params);
                if (!supported.isEmpty()) {
                    // Removed before retrieval, so these parameters stay claimed even if the
                    // retrieval below then throws.
                    params.removeAll(supported);
                    return connector.retrieveParameters(
                            supported,
                            request.getConfigParams());
                }
            } catch (NoResponseException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception during parameter retrieval", e);
            }
        return null;
    }

    @Override
    public void performDiscovery(Executor executor, ClientDiscoveryRequest request,
                                 ClientDiscoveryListener listener) {
        InternalListener internalListener = new InternalListener() {

            @Override
            public void onFound(InetAddress address) {
                // Each found address gets its own config copy with IP_ADDRESS set to that address;
                // the discovery timeout becomes SNMP_TIMEOUT only when the request config has
                // none.
                Map<ConfigParam, ParamValue> config =
                                new HashMap<>(request.getConfigParams());
                config.put(ConfigParam.IP_ADDRESS,
                        ConfigParam.IP_ADDRESS.getValidValue(address.getHostAddress()));
                config.putIfAbsent(ConfigParam.SNMP_TIMEOUT,
                                ConfigParam.SNMP_TIMEOUT.getValidValue(request.getTimeout()));
                ClientRequest clientRequest = new ClientRequest(
                        request.getRequestParams(),
                        config);
                // Runs on whatever thread calls onFound, so retrievals for several found addresses
                // can overlap.
                ClientResponse clientResponse = retrieveParams(clientRequest);
                listener.onResult(clientResponse);
            }

            @Override
            public void onProgress(double progress) {
                listener.onProgress(progress);
            }

            @Override
            public void onFinish() {
                listener.onFinish();
            }
        };
        InternalDiscoveryRequest internalDiscoveryRequest = getInternalDiscoveryRequest(request,
                        internalListener);
        // perform sleeps between submissions, so it runs as a task on the executor instead of
        // blocking the caller; the same executor also receives the per-address checks.
        executor.execute(() -> {
            try {
                discoveryExecutor.perform(executor, internalDiscoveryRequest);
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "Exception during discovery", e);
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        });
    }

    @Override
    public void shutdown() {
        connectors.forEach(Connector::shutdown);
    }

    private InternalDiscoveryRequest getInternalDiscoveryRequest(
                    ClientDiscoveryRequest request,
                    InternalListener internalListener) {
        // count is passed through unchanged and is what progress is measured against; the ranges
        // are copied into a set, which drops duplicate ranges.
        long count = request.getCount();
        Set<AddressRange> ranges = new HashSet<>(request.getRange());
        return new InternalDiscoveryRequest(internalListener, ranges, count,
                        request.getTimeout(),
                        request.getInterval(),
                        request.getQueryParam(),
                        request.getConfigParams());
    }

    /**
     * On an UnknownHostException the returned map holds the source entries unchanged; it is a new
     * mutable map either way, since retrieveParams later adds connector config to it.
     */
    private static Map<ConfigParam, ParamValue> resolveHostname(
                    Map<ConfigParam, ParamValue> source) {
        String address = HostnameResolver.getFromConfig(source);
        Map<ConfigParam, ParamValue> result = new HashMap<>(source);
        try {
            InetAddress inetAddress = InetAddress.getByName(address);
            result.put(ConfigParam.HOSTNAME,
                            ConfigParam.HOSTNAME.getValidValue(inetAddress.getHostName()));
            result.put(ConfigParam.IP_ADDRESS,
                            ConfigParam.IP_ADDRESS.getValidValue(inetAddress.getHostAddress()));
        } catch (UnknownHostException e) {
            LOGGER.log(Level.SEVERE, "Couldn't resolve hostname: " + address, e);
        }
        return result;
    }

}
