/*
 * Holds the proxy address and optional credentials used when building the download client.
 */
package com.obnevan.connector.client.configuration;

public final class ProxyConfiguration {

	private final String proxyHost;

	private final String proxyUser;

	private final String proxyPassword;

	public ProxyConfiguration(String proxyHost, String proxyUser, String proxyPassword) {
		this.proxyHost = proxyHost;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	/**
	 * A null configuration or an empty host means no proxy; the mapping stores absent values as
	 * empty strings, which these checks treat as unset.
	 */
	public static boolean isEnabled(ProxyConfiguration configuration) {
		return configuration != null && !configuration.getProxyHost().isEmpty();
	}

	/**
	 * Authentication needs both user and password non-empty; either one alone is ignored.
	 */
	public static boolean isAuthRequired(ProxyConfiguration configuration) {
		return configuration != null && !configuration.getProxyPassword().isEmpty()
				&& !configuration.getProxyUser().isEmpty();
	}

}
