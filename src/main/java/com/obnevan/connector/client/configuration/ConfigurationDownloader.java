/*
 * Fetches the agent's configuration archive and unpacks it into the configuration directory.
 * downloadCertificate reads a key from the license file. downloadAgentConfig and download send it
 * in an HTTP GET to the address KeyUtil derives from the key. extractConfiguration writes each zip
 * entry into the directory and then deletes the license file. A download failure is tolerated only
 * when a certificate file already exists; other download failures and all extraction errors
 * surface as RuntimeException.
 */
package com.obnevan.connector.client.configuration;

import com.obnevan.keyutil.AddressInfo;
import com.obnevan.keyutil.KeyUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.protocol.HttpContext;

public final class ConfigurationDownloader {

	/**
	 * File that holds the key; it is read before the download and deleted only after an archive
	 * with the expected entry count has been unpacked.
	 */
	public static final String KEY_FILE = "license";

	/**
	 * Exact entry count a downloaded archive must have; any other count, zero included, makes
	 * extraction throw and keeps the license file.
	 */
	public static final int ZIP_ENTRIES_COUNT = 2;

	public static final String CLIENT_VERSION_HEADER = "Agent-version";

	private static final Logger LOGGER = Logger.getLogger(ConfigurationDownloader.class.getName());

	private final Path configurationDirectory;

	/**
	 * Sent in the version header on each request; null is replaced by a fixed placeholder.
	 */
	private final String agentVersion;

	public ConfigurationDownloader(Path configurationDirectory, String agentVersion) {
		this.configurationDirectory = configurationDirectory;
		this.agentVersion = agentVersion;
	}

	public boolean keyFileExists() {
		return Files.exists(configurationDirectory.resolve(KEY_FILE));
	}

	public boolean certificateExists() {
		return Files.exists(configurationDirectory.resolve("certificate"));
	}

	/**
	 * A null download result means the download failed while a certificate was already present, so
	 * extraction is skipped and the current files stay as they are.
	 */
	public void downloadCertificate(ProxyConfiguration proxyConfiguration) {
		Path configFile = configurationDirectory.resolve(KEY_FILE);

		byte[] agentConfiguration = downloadAgentConfig(configFile, proxyConfiguration);
		if (agentConfiguration != null) {
			extractConfiguration(configFile, agentConfiguration);
		}
	}

	private void extractConfiguration(Path configFile, byte[] agentConfiguration) {
		try {
			ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(agentConfiguration));

			ZipEntry entry;

			int entriesCount = 0;
			while ((entry = zipStream.getNextEntry()) != null) {
				// Each entry name is resolved against the absolute, normalized directory and must
				// stay under it; a name such as ../x lands outside and stops extraction with an
				// IOException before that entry is written.
				Path baseDirectory = configurationDirectory.toAbsolutePath().normalize();
				if (!baseDirectory.resolve(entry.getName()).normalize().startsWith(baseDirectory)) {
					throw new IOException("Invalid archive entry: " + entry.getName());
				}
				FileOutputStream file = new FileOutputStream(configurationDirectory.toString() + "/" + entry.getName());
				BufferedOutputStream bos = new BufferedOutputStream(file);
				byte[] buffer = new byte[2048];
				int size = buffer.length;
				while ((size = zipStream.read(buffer, 0, size)) != -1) {
					bos.write(buffer, 0, size);
				}
				bos.flush();
				bos.close();
				entriesCount++;
			}

			// The count is checked only after every entry has been written, so the key file is
			// deleted only when the archive had exactly two entries.
			if (entriesCount != ZIP_ENTRIES_COUNT) {
				throw new RuntimeException("Configuration archive is invalid. File count doesn't match.");
			}

			zipStream.close();
			LOGGER.info("Removing key file");
			Files.delete(configFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private byte[] downloadAgentConfig(Path configFile, ProxyConfiguration proxyConfiguration) {
		try {
			// The key is the text after the first '=': name=abc gives abc, and text with no '='
			// makes indexOf return -1, so the whole content is used.
			String fileContent = new String(Files.readAllBytes(configFile));
			String key = KeyUtil.normalizeKey(fileContent.substring(fileContent.indexOf("=") + 1));

			LOGGER.info("Downloading certificates");

			return download(key, proxyConfiguration);
		} catch (Exception e) {
			if (certificateExists()) {
				LOGGER.log(Level.WARNING, "Error downloading agent certificates", e);
				return null;
			}
			throw new RuntimeException(e);
		}
	}

	private byte[] download(String key, ProxyConfiguration proxyConfiguration) {
		try {
			AddressInfo address = KeyUtil.getAddress(key);

			HttpClient client = buildClient(proxyConfiguration);

			LOGGER.fine("Connecting to: " + address.getUrlString());

			// Path is the derived base URL, then /connector/v1/, then the normalized key.
			HttpGet request = new HttpGet(address.getUrlString() + "/connector/v1" + "/" + key);

			return client.execute(request, response -> {
				int statusCode = response.getStatusLine().getStatusCode();
				// A 2xx status returns the whole body as bytes; other statuses throw with the body
				// text, or UNKNOWN when there is no entity.
				if (statusCode >= 200 && statusCode < 300) {
					return IOUtils.toByteArray(response.getEntity().getContent());
				} else {
					String error = "UNKNOWN";
					if (!(response.getEntity() == null || response.getEntity().getContent() == null)) {
						error = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
					}
					throw new RuntimeException("Invalid response code " + statusCode + ": " + error);
				}
			});
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private HttpClient buildClient(ProxyConfiguration proxyConfiguration) {
		HttpClientBuilder clientBuilder = HttpClientBuilder.create();

		// A proxy is set only for a non-null configuration with a non-empty host, and credentials
		// for it only when user and password are both non-empty.
		if (ProxyConfiguration.isEnabled(proxyConfiguration)) {
			LOGGER.info(() -> "Connecting via proxy: " + proxyConfiguration.getProxyHost());
			HttpHost proxyHost = HttpHost.create(proxyConfiguration.getProxyHost());
			clientBuilder.setProxy(proxyHost);

			if (ProxyConfiguration.isAuthRequired(proxyConfiguration)) {
				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				credentialsProvider.setCredentials(new AuthScope(proxyHost), new UsernamePasswordCredentials(
						proxyConfiguration.getProxyUser(), proxyConfiguration.getProxyPassword()));
				clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
				clientBuilder.setProxyAuthenticationStrategy(ProxyAuthenticationStrategy.INSTANCE);
			}
		}

		RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(30000).setConnectTimeout(30000).build();

		// Both timeouts are 30000 ms, and the interceptor adds the version header to each request
		// this client sends.
		return clientBuilder.setRedirectStrategy(new LaxRedirectStrategy()).setDefaultRequestConfig(requestConfig)
				.addInterceptorFirst((HttpRequestInterceptor) this::getRequestInterceptor).build();
	}

	private void getRequestInterceptor(HttpRequest request, HttpContext context) {
		String version = agentVersion != null ? agentVersion : "UNKNOWN-WEBSOCKET";
		request.addHeader(CLIENT_VERSION_HEADER, version);
	}

}
