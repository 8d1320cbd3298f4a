/*
 * Maps the required log.properties file into a LoggingConfiguration. The top-level model reads a
 * directory and a map of handler entries under logging.handler. AppenderModel maps each entry into
 * a PartialAppenderConfiguration, which lacks only the name. The top-level node then attaches each
 * map key as the name to build the final list.
 */
package com.obnevan.connector.client.configuration;

import static com.obnevan.connector.client.configuration.Constraints.optional;
import static com.obnevan.connector.client.configuration.Constraints.require;

import com.google.common.collect.ImmutableList;
import com.obnevan.connector.client.configuration.LoggingConfiguration.AppenderConfiguration;
import com.obnevan.connector.client.configuration.LoggingConfiguration.LogFormat;
import com.obnevan.connector.client.configuration.tree.NodeProperty;
import com.obnevan.connector.client.configuration.tree.Parsers;
import com.obnevan.connector.client.configuration.tree.PreparationContext;
import com.obnevan.connector.client.configuration.tree.PreparedNode;
import com.obnevan.connector.client.configuration.tree.TreeMapping;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

final class LoggingConfigurationProcessor {
	private LoggingConfigurationProcessor() {

	}

	public static final ConfigurationProcessor<LoggingConfiguration> PROCESSOR = new ConfigurationProcessor<>(
			Paths.get("log.properties"),
			new LoggingModel());

	private static final class LoggingModel implements TreeMapping<LoggingConfiguration> {

		@Override
		public PreparedNode<LoggingConfiguration> newPreparedNode(PreparationContext context) {
			// The text becomes a Path through Paths.get, without checking that the directory
			// exists.
			NodeProperty<Path> logsDirectory = context.prepareValueProperty("logging.directory", Paths::get);

			NodeProperty<Map<String, PartialAppenderConfiguration>> appenderConfigurations = context
					.prepareMapProperty("logging.handler", new AppenderModel());

			return c -> {
				boolean valid = true;

				valid &= require(c, logsDirectory);
				valid &= require(c, appenderConfigurations);

				// Each entry's key becomes its AppenderConfiguration name through named, and the
				// list follows the map's iteration order.
				return valid
						? Optional.of(new LoggingConfiguration(logsDirectory.getValue().get(),
								ImmutableList.copyOf(appenderConfigurations.getValue().get()
										.entrySet().stream()
										.map(e -> e.getValue().named(e.getKey())).iterator())))
						: Optional.empty();
			};
		}

	}

	private static final class AppenderModel implements TreeMapping<PartialAppenderConfiguration> {

		@Override
		public PreparedNode<PartialAppenderConfiguration> newPreparedNode(PreparationContext context) {
			NodeProperty<String> filename = context.prepareStringProperty("filename");
			NodeProperty<Level> level = context.prepareValueProperty("level",
					Parsers.valueOf(Level::parse));
			// LogFormat.valueOf matches constant names exactly, so only SIMPLE and XML in upper
			// case are accepted.
			NodeProperty<LogFormat> format = context.prepareValueProperty("format",
					Parsers.valueOf(LogFormat::valueOf));
			NodeProperty<Integer> limit = context.prepareValueProperty("limit",
					Parsers.integer());
			NodeProperty<Integer> count = context.prepareValueProperty("count",
					Parsers.integer());

			return c -> {
				boolean valid = true;

				// Every check runs because &= does not short-circuit; format is the only optional
				// field, and an absent format becomes SIMPLE.
				valid &= require(c, filename);
				valid &= require(c, level);
				valid &= optional(c, format);
				valid &= require(c, limit);
				valid &= require(c, count);

				return valid
						? Optional.of(new PartialAppenderConfiguration(filename.getValue().get(),
								level.getValue().get(),
								format.getValue().orElse(LogFormat.SIMPLE), limit.getValue().get(),
								count.getValue().get()))
						: Optional.empty();
			};
		}

	}

	/**
	 * Handler settings without a name, since the name is the map key that only the enclosing
	 * mapping sees.
	 */
	private static final class PartialAppenderConfiguration {
		private final String filename;

		private final Level level;

		private final LogFormat format;

		private final Integer limit;

		private final Integer count;

		public PartialAppenderConfiguration(String filename, Level level, LogFormat format, Integer limit,
				Integer count) {
			this.filename = filename;
			this.level = level;
			this.format = format;
			this.limit = limit;
			this.count = count;
		}

		/**
		 * Combines the stored fields with the key to form the public AppenderConfiguration.
		 */
		public AppenderConfiguration named(String name) {
			return new AppenderConfiguration(name, filename, level, format, limit, count);
		}
	}

}
