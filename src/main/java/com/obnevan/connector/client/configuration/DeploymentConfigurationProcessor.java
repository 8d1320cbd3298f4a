/*
 * Maps the required agent.properties file into a DeploymentConfiguration. The mapping first
 * declares each property on the preparation context. It then returns a node that checks them and
 * builds the object only when every check passes.
 */
package com.obnevan.connector.client.configuration;

import static com.obnevan.connector.client.configuration.Constraints.optional;
import static com.obnevan.connector.client.configuration.Constraints.require;

import com.obnevan.connector.client.configuration.tree.NodeProperty;
import com.obnevan.connector.client.configuration.tree.Parsers;
import com.obnevan.connector.client.configuration.tree.PreparationContext;
import com.obnevan.connector.client.configuration.tree.PreparedNode;
import com.obnevan.connector.client.configuration.tree.TreeMapping;

import java.nio.file.Paths;
import java.util.Optional;
import java.util.logging.Level;

final class DeploymentConfigurationProcessor {
	private DeploymentConfigurationProcessor() {

	}

	/**
	 * The two-argument constructor makes the file required, so a missing file is logged as an
	 * error and yields empty.
	 */
	public static final ConfigurationProcessor<DeploymentConfiguration> PROCESSOR = new ConfigurationProcessor<>(
			Paths.get("agent.properties"),
			new DeploymentMapping());

	private static class DeploymentMapping implements TreeMapping<DeploymentConfiguration> {
		@Override
		public PreparedNode<DeploymentConfiguration> newPreparedNode(PreparationContext context) {
			NodeProperty<String> hostname = context.prepareStringProperty("agent.server.url");
			NodeProperty<Integer> reconnectInterval = context.prepareValueProperty(
					"agent.server.reconnectinterval", Parsers.integer());
			NodeProperty<Integer> stackSize = context.prepareValueProperty("agent.logger.stacksize",
					Parsers.integer());
			NodeProperty<Level> level = context.prepareValueProperty("agent.logger.pushlevel",
					Parsers.valueOf(Level::parse));
			NodeProperty<String> cloudGuiUrl = context.prepareStringProperty("console.cloud.gui.url");

			return c -> {
				boolean valid = true;

				// The checks are combined with &=, which does not short-circuit, so every missing
				// required property is reported, not only the first.
				valid &= require(c, hostname);
				valid &= require(c, reconnectInterval);
				valid &= require(c, stackSize);
				valid &= require(c, level);
				valid &= optional(c, cloudGuiUrl);

				// Optional.get is reached only when valid is true, meaning each required property
				// was present and did not fail; the cloud URL is passed on as its Optional.
				return valid ? Optional.of(new DeploymentConfiguration(hostname.getValue().get(), reconnectInterval.getValue().get(),
						stackSize.getValue().get(), level.getValue().get(), cloudGuiUrl.getValue())) : Optional.empty();
			};
		}
	}
}
