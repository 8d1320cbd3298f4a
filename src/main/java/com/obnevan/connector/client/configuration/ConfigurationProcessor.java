/*
 * Loads one properties file and maps it into a typed configuration object through a TreeMapping
 * model. read resolves the path, loads the properties, and hands them to PropertiesParser and
 * Mapper. It then logs the outcome with any issues and returns the mapped result. Every failure,
 * from a missing file to a mapping error, ends as a logged empty Optional rather than an
 * exception.
 */
package com.obnevan.connector.client.configuration;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.obnevan.connector.client.configuration.tree.Mapper;
import com.obnevan.connector.client.configuration.tree.ProcessResult;
import com.obnevan.connector.client.configuration.tree.ProcessingIssue;
import com.obnevan.connector.client.configuration.tree.PropertiesParser;
import com.obnevan.connector.client.configuration.tree.TreeMapping;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ConfigurationProcessor<T> {

	private static final Logger LOGGER = Logger.getLogger(ConfigurationProcessor.class.getName());

	private final Path filename;

	private final TreeMapping<T> model;

	/**
	 * When false, a missing file yields an empty result logged at INFO; when true, opening the
	 * missing file fails and is logged as SEVERE.
	 */
	private final boolean required;

	public ConfigurationProcessor(Path filename, TreeMapping<T> model) {
		this.filename = filename;
		this.model = model;
		this.required = true;
	}

	public ConfigurationProcessor(Path filename, TreeMapping<T> model, boolean required) {
		this.filename = filename;
		this.model = model;
		this.required = required;
	}

	public Optional<T> read() {
		return read(null);
	}

	public Optional<T> read(Path configurationDirectory) {
		Path path = filename;
		// A null directory leaves the file name to be resolved against the working directory.
		if (configurationDirectory != null) {
			path = configurationDirectory.resolve(filename);
		}
		String fileString = path.toAbsolutePath().toString();

		LOGGER.log(Level.FINE, () -> "Reading configuration file " + fileString);

		if (!Files.exists(path) && !required) {
			LOGGER.log(Level.INFO, () -> "Configuration file " + fileString + " doesn't exist");
			return Optional.empty();
		}

		try {
			Properties properties = new Properties();
			try (InputStream in = Files.newInputStream(path)) {
				properties.load(in);
			}
			ImmutableMap<String, String> config = Maps.fromProperties(properties);

			ProcessResult<T> processResult = process(config);

			logFinish(fileString, processResult);

			return processResult.getResult();
		} catch (Throwable e) {
			LOGGER.log(Level.SEVERE, "Failed to read configuration file " + fileString, e);
			return Optional.empty();
		}
	}

	private static void logFinish(String fileString, ProcessResult<?> processResult) {
		Level level;
		String message;

		// A failed result logs at SEVERE, a clean one at FINE and one with issues at WARNING;
		// issues are appended in every case.
		if (processResult.hasFailed()) {
			level = Level.SEVERE;
			message = "Failed reading configuration file " + fileString;
		} else if (processResult.getIssues().isEmpty()) {
			level = Level.FINE;
			message = "Successfully read configuration file " + fileString;
		} else {
			level = Level.WARNING;
			message = "Successfully read configuration file " + fileString + ". However there were some issues.";
		}
		LOGGER.log(level, writeIssues(message, processResult.getIssues()));
	}

	private static String writeIssues(String message, List<ProcessingIssue> issues) {
		StringWriter out = new StringWriter();
		out.write(message);
		for (ProcessingIssue i : issues) {
			// Each issue goes on its own line as its placement directly followed by its
			// description, with no separator.
			out.write("\n" + i.getPlacement() + i.getDescription().toString());
		}
		return out.toString();
	}

	private ProcessResult<T> process(Map<String, String> properties) {
		return Mapper.process(model, PropertiesParser.parse(properties));
	}
}
