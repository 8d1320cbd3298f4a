/*
 * Immutable holder for the settings read from agent.properties; the package-private constructor
 * limits creation to this package.
 */
package com.obnevan.connector.client.configuration;

import java.util.Optional;
import java.util.logging.Level;

public final class DeploymentConfiguration {

	private final String serverUrl;

	private final int reconnectInterval;

	private final int loggerStackSize;

	private final Level loggerPushLevel;

	/**
	 * Empty when console.cloud.gui.url is absent; the mapping requires the other four values
	 * before calling the constructor.
	 */
	private final Optional<String> cloudGuiUrl;

	DeploymentConfiguration(String serverUrl, int reconnectInterval, int loggerStackSize,
			Level loggerPushLevel, Optional<String> cloudGuiUrl) {
		this.serverUrl = serverUrl;
		this.reconnectInterval = reconnectInterval;
		this.loggerStackSize = loggerStackSize;
		this.loggerPushLevel = loggerPushLevel;
		this.cloudGuiUrl = cloudGuiUrl;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public int getReconnectInterval() {
		return reconnectInterval;
	}

	public int getLoggerStackSize() {
		return loggerStackSize;
	}

	public Level getLoggerPushLevel() {
		return loggerPushLevel;
	}

	public Optional<String> getCloudGuiUrl() {
		return cloudGuiUrl;
	}

}
