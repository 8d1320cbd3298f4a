/*
 * Maps the optional proxy.properties file into a ProxyConfiguration, returning empty when the file
 * is absent or proxyHost is missing.
 */
package com.obnevan.connector.client.configuration;

import static com.obnevan.connector.client.configuration.Constraints.optional;
import static com.obnevan.connector.client.configuration.Constraints.require;

import com.obnevan.connector.client.configuration.tree.NodeProperty;
import com.obnevan.connector.client.configuration.tree.PreparationContext;
import com.obnevan.connector.client.configuration.tree.PreparedNode;
import com.obnevan.connector.client.configuration.tree.TreeMapping;

import java.nio.file.Paths;
import java.util.Optional;

final class ProxyConfigurationProcessor {
	private ProxyConfigurationProcessor() {

	}

	/**
	 * The false flag makes the file optional, so its absence is only logged at INFO.
	 */
	public static final ConfigurationProcessor<ProxyConfiguration> PROCESSOR = new ConfigurationProcessor<>(
			Paths.get("proxy.properties"),
			new ProxyMapping(), false);

	private static class ProxyMapping implements TreeMapping<ProxyConfiguration> {

		@Override
		public PreparedNode<ProxyConfiguration> newPreparedNode(PreparationContext context) {
			NodeProperty<String> proxyHost = context.prepareStringProperty("proxyHost");
			NodeProperty<String> proxyUser = context.prepareStringProperty("proxyUser");
			NodeProperty<String> proxyPassword = context.prepareEncryptedProperty("proxyPasswordHash");
			// Both a hashed and a plain password property are read; the hashed one wins when
			// present.
			NodeProperty<String> proxyPasswordPlain = context.prepareStringProperty("proxyPassword");

			return c -> {
				boolean valid = true;
				valid &= require(c, proxyHost);
				valid &= optional(c, proxyUser);
				valid &= optional(c, proxyPassword);
				valid &= optional(c, proxyPasswordPlain);

				if (valid) {
					String host = proxyHost.getValue().orElse("");
					if (!host.startsWith("http://") && !host.startsWith("https://")) {
						host = "http://" + host;
					}
					return Optional.of(new ProxyConfiguration(host,
							proxyUser.getValue().orElse(""),
							proxyPassword.getValue().orElse(proxyPasswordPlain.getValue().orElse(""))));
				} else {
					return Optional.empty();
				}
			};
		}
	}

}
