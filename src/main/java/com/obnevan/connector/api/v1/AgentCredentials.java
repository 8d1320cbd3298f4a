/*
 * Carries what an agent presents when it connects: an auth token, its version, its local network
 * addresses and extra string parameters. There are no setters, so the no-argument constructor
 * leaves every field null.
 */
package com.obnevan.connector.api.v1;

import java.util.Collection;
import java.util.Map;

public class AgentCredentials {

    private String authToken;
    private String version;
    private Collection<String> localNetworks;
    private Map<String, String> additionalParams;

    public AgentCredentials() {
    }

    public AgentCredentials(String authToken, String version, Collection<String> localNetworks,
            Map<String, String> additionalParams) {
        this.authToken = authToken;
        this.version = version;
        this.localNetworks = localNetworks;
        this.additionalParams = additionalParams;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns the same collection reference the constructor received, not a copy, so later changes
     * to it show through here.
     */
    public Collection<String> getLocalNetworks() {
        return localNetworks;
    }

    public Map<String, String> getAdditionalParams() {
        return additionalParams;
    }

    @Override
    public String toString() {
        return "AgentCredentials{" + "authToken='" + authToken + '\'' + ", version='"
                        + version + '\'' + ", localNetworks=" + localNetworks + ", additionalParams="
                        + additionalParams + '}';
    }
}
