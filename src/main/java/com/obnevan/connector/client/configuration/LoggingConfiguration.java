/*
 * Holds the logging setup: a logs directory and one configuration per named handler, each with
 * file name, level, output format, limit and count.
 */
package com.obnevan.connector.client.configuration;

import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.logging.Level;

public class LoggingConfiguration {

	private final Path logsDirectory;

	private final ImmutableList<AppenderConfiguration> appenderConfigurations;

	public LoggingConfiguration(Path logsDirectory,
			ImmutableList<AppenderConfiguration> appenderConfigurations) {
		this.logsDirectory = logsDirectory;
		this.appenderConfigurations = appenderConfigurations;
	}

	public Path getLogsDirectory() {
		return logsDirectory;
	}

	public ImmutableList<AppenderConfiguration> getAppenderConfigurations() {
		return appenderConfigurations;
	}

	/**
	 * One handler's settings; name is the handler's key under logging.handler, attached by the
	 * mapping once the map entry is known.
	 */
	public static final class AppenderConfiguration {
		private final String name;

		private final String filename;

		private final Level level;

		private final LogFormat format;

		private final Integer limit;

		private final Integer count;

		public AppenderConfiguration(String name, String filename, Level level, LogFormat format, Integer limit,
				Integer count) {
			this.name = name;
			this.filename = filename;
			this.level = level;
			this.format = format;
			this.limit = limit;
			this.count = count;
		}

		public String getName() {
			return name;
		}

		public String getFilename() {
			return filename;
		}

		public Level getLevel() {
			return level;
		}

		public LogFormat getFormat() {
			return format;
		}

		public Integer getLimit() {
			return limit;
		}

		public Integer getCount() {
			return count;
		}
	}

	/**
	 * Output format of a handler; the mapping uses SIMPLE when none is given.
	 */
	public enum LogFormat {
		SIMPLE, XML
	}

}
