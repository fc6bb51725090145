/*
 * Loads application settings once per process into an ApplicationProperties. Values are layered
 * through Properties defaults: the external override file first, then the embedded
 * application.properties, then JVM system properties, each used where the layer above lacks the
 * key. getInstance creates the instance lazily and wraps any load failure in a RuntimeException;
 * instance stays null, so the next call retries.
 */
package fi.lorvodex.eid.common.config;

import fi.lorvodex.eid.common.exception.InvalidConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

public final class ConfigLoader {

	private static final Logger logger = Logger.getLogger(ConfigLoader.class.getName());

	private static ConfigLoader instance;

	private final ApplicationProperties applicationProperties;

	private ConfigLoader() throws InvalidConfigException {
		String prop = "/config/application.properties";
		// false skips the working-directory override, so this always reads the packaged copy.
		try (InputStream in = ConfigUtil.loadResource(prop, false)) {
			if (in == null)
				throw new InvalidConfigException("Failed to load embedded configuration " + prop);

			Properties embedded = new Properties(System.getProperties());
			embedded.load(in);

			Properties config = new Properties(embedded);
			File overrideFile = null;
			{
				// The environment variable takes priority over config/application.properties under
				// the working directory.
				if (System.getenv().containsKey("LORVODEX_EID_CONFIG")) {
					try {
						overrideFile = new File(System.getenv().get("LORVODEX_EID_CONFIG"));
					} catch (Exception ignore) {
					}
				}
				if (overrideFile == null) {
					overrideFile = new File(
							System.getProperty("user.dir") + File.separator + "config" + File.separator + "application.properties");
				}

				// A missing override file is not an error, but an unreadable one makes the whole
				// load fail.
				if (overrideFile.isFile()) {
					logger.info("Override config file " + overrideFile + " found");
					try (FileInputStream override = new FileInputStream(overrideFile)) {
						config.load(override);
					}
				}
			}

			applicationProperties = new ApplicationProperties(config);
		} catch (Exception err) {
			throw new InvalidConfigException("Failed to load application.properties", err);
		}
	}

	public static String getApplicationVersion() {
		// Both values come from the JAR manifest, so the result is null when the manifest has
		// neither.
		String version = ConfigLoader.class.getPackage().getImplementationVersion();
		if (version == null)
			version = ConfigLoader.class.getPackage().getSpecificationVersion();
		return version;
	}

	public static synchronized ConfigLoader getInstance() {
		if (instance == null) {
			try {
				instance = new ConfigLoader();
			} catch (Exception err) {
				throw new RuntimeException("Error loading config", err);
			}
		}
		return instance;
	}

	public ApplicationProperties getApplicationProperties() {
		return applicationProperties;
	}

}
