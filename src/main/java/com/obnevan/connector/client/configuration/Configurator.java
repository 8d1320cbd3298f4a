/*
 * Gives the deployment, logging and proxy settings of one configuration directory. Each getter
 * rereads its file through the shared processor on every call and returns empty when the file is
 * missing or cannot be mapped.
 */
package com.obnevan.connector.client.configuration;

import java.nio.file.Path;
import java.util.Optional;

public final class Configurator {
	private final Path configurationDirectory;

	public Configurator(Path configurationDirectory) {
		this.configurationDirectory = configurationDirectory;
	}

	public Optional<DeploymentConfiguration> getDeploymentConfiguration() {
		return DeploymentConfigurationProcessor.PROCESSOR.read(configurationDirectory);
	}

	public Optional<LoggingConfiguration> getLoggingConfiguration() {
		return LoggingConfigurationProcessor.PROCESSOR.read(configurationDirectory);
	}

	public Optional<ProxyConfiguration> getProxyConfiguration() {
		return ProxyConfigurationProcessor.PROCESSOR.read(configurationDirectory);
	}

}
