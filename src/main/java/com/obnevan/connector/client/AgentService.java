/*
 * Boots and shuts down the connector agent from a configuration directory. run works through fixed
 * steps: read configuration, encrypt a plain proxy password, configure logging, fetch and check
 * the certificate, and build credentials. It then wires the envoy client into a task executor
 * module and a websocket client bootstrap that runs on its own thread. stop shuts down the three
 * components that run keeps in fields, in the reverse of their construction order.
 */
package com.obnevan.connector.client;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.obnevan.connector.api.v1.AgentCredentials;
import com.obnevan.connector.client.configuration.ConfigurationDownloader;
import com.obnevan.connector.client.configuration.Configurator;
import com.obnevan.connector.client.configuration.DeploymentConfiguration;
import com.obnevan.connector.client.configuration.LoggingConfiguration;
import com.obnevan.connector.client.configuration.PasswordEncrypter;
import com.obnevan.connector.client.configuration.ProxyConfiguration;
import com.obnevan.connector.client.logging.LoggingConfigurator;
import com.obnevan.connector.client.logging.snmp4j.Snmp4jLogging;
import com.obnevan.connector.client.task.TasksExecutorModule;
import com.obnevan.connector.client.util.AddressResolver;
import com.obnevan.connector.client.websocket.ConnectorClientBootstrap;
import com.obnevan.envoy.api.client.EnvoyClient;
import com.obnevan.envoy.client.EnvoyClientImpl;
import com.obnevan.envoy.discovery.DiscoveryExecutorProvider;
import com.obnevan.envoy.http.connector.HttpConnectorProvider;
import com.obnevan.envoy.snmp.connector.SnmpConnectorProvider;
import com.obnevan.envoy.tipsi.TipsiConnectorProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration.PropertiesConfiguration;

public class AgentService implements  Runnable{


    private static final Logger LOGGER = Logger.getLogger(AgentService.class.getName());


    /**
     * Directory path as given; run resolves it to an absolute path for configuration, but reads
     * the certificate file relative to this raw value.
     */
    private final String configPath;
    /**
     * Assigned only near the end of a successful run; stop expects all three to be set.
     */
    private TasksExecutorModule tasksExecutorModule;
    private EnvoyClient envoyClient;
    private ConnectorClientBootstrap clientBootstrap;


    public AgentService(final String configPath) {
        this.configPath = configPath;
    }


    public void run() {
        try {

            final Path configurationDirectory = Paths.get(configPath).toAbsolutePath();
            LOGGER.log(Level.INFO, "Beginning bootstrap of Obnevan Connector Agent. Configuration: {0}",
                            configurationDirectory);
            LOGGER.info("Connector Agent version: " + getClass().getPackage().getImplementationTitle() + ":"
                            + getClass().getPackage().getImplementationVersion() + ".");


            Configurator configurator = new Configurator(configurationDirectory);

            // Runs after the Configurator is created but before the proxy settings are read, and
            // never aborts bootstrap, because its failures are only logged.
            encryptPasswords(configurationDirectory);

            // A missing proxy configuration becomes null, and both the downloader and the client
            // bootstrap receive it that way.
            ProxyConfiguration proxyConfiguration =
                            configurator.getProxyConfiguration().orElse(null);

            ConfigurationDownloader configurationDownloader =
                            new ConfigurationDownloader(configurationDirectory, getClass().getPackage().getImplementationVersion());


            // configure logging
            LOGGER.info("Configuring logger.");
            Optional<LoggingConfiguration> loggingConfiguration = configurator.getLoggingConfiguration();
            // Logging configuration is mandatory; without it bootstrap stops with an exception
            // that the outer catch logs and wraps again.
            if (!loggingConfiguration.isPresent()) {
                throw new RuntimeException("Unable to configure logging. Stopping.");
            } else {
                LoggingConfigurator.configure(loggingConfiguration.get());
            }
            LOGGER.info("Logger configured.");
            // Repeated after configuration so the version also reaches the newly configured log
            // output.
            LOGGER.info("Connector Agent version: " + getClass().getPackage().getImplementationTitle() + ":"
                            + getClass().getPackage().getImplementationVersion() + ".");



            // download certificate when a key file is present
            if (configurationDownloader.keyFileExists()) {
                // Runs only when a key file is present; otherwise a certificate must already be on
                // disk, which the next check requires.
                configurationDownloader.downloadCertificate(proxyConfiguration);
            }
            if (!configurationDownloader.certificateExists()) {
                throw new RuntimeException("Certificate not found. Stopping.");
            }


            // connector settings
            Optional<DeploymentConfiguration> deploymentConfiguration = configurator.getDeploymentConfiguration();
            if (!deploymentConfiguration.isPresent()) {
                throw new RuntimeException("Unable to configure. Stopping.");
            }

            // The file must hold exactly one line: an empty file gives zero lines and fails, and
            // so does a file with a second line. The single line becomes the auth token in the
            // credentials.
            final List<String> certificate = Files.readAllLines(Paths.get(configPath, "certificate"));
            if (certificate.size() != 1) {
                throw new RuntimeException("Certificate file is invalid");
            }


            Snmp4jLogging.configure();



            // start the agent
            final Set<String> localNetworks = AddressResolver.getAddresses();
            LOGGER.log(Level.INFO, "Local network addresses: {0}", localNetworks);

            // The version comes from the package manifest and is null when the jar carries no
            // implementation version; the additional parameters are the local address map.
            final AgentCredentials credentials = new AgentCredentials(certificate.get(0),
                            getClass().getPackage().getImplementationVersion(), localNetworks, AddressResolver.getLocalAddresses());


            LOGGER.config("Starting Obnevan Connector Agent.");

            // Built with discovery, SNMP, tipsi and HTTP providers, then passed to the executor
            // module, which goes to the client bootstrap along with the credentials and the server
            // URL.
            this.envoyClient = new EnvoyClientImpl(DiscoveryExecutorProvider.get(),
                            new SnmpConnectorProvider(), new TipsiConnectorProvider(), new HttpConnectorProvider());
            this.tasksExecutorModule = new TasksExecutorModule(envoyClient);
            this.clientBootstrap = new ConnectorClientBootstrap(credentials, tasksExecutorModule,
                            deploymentConfiguration.get().getServerUrl(), proxyConfiguration);

            // Started on a separate thread so run returns without waiting for the bootstrap's own
            // run to finish.
            new ThreadFactoryBuilder().build().newThread(clientBootstrap).start();

            LOGGER.config("Obnevan Connector Agent started.");

        } catch (Exception e) {
            // Every bootstrap failure ends up here, including the explicit checks above, and is
            // rethrown so the caller sees it.
            LOGGER.log(Level.SEVERE, "Exception occurred during bootstrap", e);
            throw new RuntimeException("Exception occurred during bootstrap", e);
        }

        LOGGER.info("Finished bootstrap of Obnevan Connector Agent.");
    }


    /**
     * Replaces a plain proxy password in the configuration with its encrypted form.
     */
    private void encryptPasswords(final Path configurationDirectory) {
        // Loads proxy.properties from the configuration directory. When a proxyPassword key
        // exists, it stores the encrypted form under proxyPasswordHash, removes the plain key and
        // saves the file, so later starts find only the hash.
        try {
            PropertiesConfiguration config = new PropertiesConfiguration(configurationDirectory.resolve("proxy.properties").toFile());

            String proxyPassword = config.getString("proxyPassword");
            if (proxyPassword != null) {
                config.setProperty("proxyPasswordHash", new PasswordEncrypter().encrypt(proxyPassword));
                config.clearProperty("proxyPassword");
                config.save();
            }
        } catch (Exception e) {
            // Any failure here, such as an error while saving, is only logged, and bootstrap
            // continues.
            LOGGER.log(Level.WARNING, "Exception encrypting password in config", e);
        }
    }



    public void stop() {
        LOGGER.info("Stopping Obnevan Connector Agent.");
        this.clientBootstrap.stop();
        this.tasksExecutorModule.stop();
        this.envoyClient.shutdown();

        LOGGER.info("Obnevan Connector Agent stopped.");
    }

}
