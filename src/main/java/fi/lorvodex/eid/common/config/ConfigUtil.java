/*
 * Holds command-line arguments and configures java.util.logging once per process, choosing a log
 * directory and merging logging properties before handing them to LogManager. The directory comes
 * from the LORVODEX_EID_LOG_DIR environment variable, a key=value CLI argument, a system property,
 * or a temp-directory default, in that order. loadResource looks for configuration files under the
 * working directory's config folder when asked, then on the classpath. getCurrentLogFiles walks up
 * the logger hierarchy to find a CustomFileHandler and return its files.
 */
package fi.lorvodex.eid.common.config;

import fi.lorvodex.eid.common.exception.InvalidConfigException;
import fi.lorvodex.eid.logging.CustomFileHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class ConfigUtil {
    /**
     * Set by initLogging, and then always ends with a file separator; null before that.
     */
    public static String LOG_DIR;
    /**
     * Stored by setCliArgs; initLogging falls back to these when it is given null.
     */
    static String[] cliArgs;
    /**
     * Set before configuration starts, so a failed attempt is not retried and later calls return
     * at once.
     */
    private static boolean LOG_INIT = false;
    /**
     * Null until logging has been configured from the merged properties; getCurrentLogFiles then
     * returns null.
     */
    private static Logger logger;

    public static String[] getCliArgs() {
        return cliArgs == null ? new String[0] : cliArgs;
    }

    public static void setCliArgs(String[] cliArgs) {
        ConfigUtil.cliArgs = cliArgs;
    }

    public static File[] getCurrentLogFiles() {
        initLogging(getCliArgs());
        return getCurrentLogFiles(logger);
    }

    private static File[] getCurrentLogFiles(Logger logger) {
        initLogging(getCliArgs());

        if (logger == null)
            return null;
        // getHandlers returns only this logger's own handlers, so the search moves up to the
        // parent below, where the root logger usually holds them.
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof CustomFileHandler) {
                try {
                    return ((CustomFileHandler) handler).getFiles();
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Error loading log files", e);
                }
            }
        }

        if (logger.getParent() != null)
            return getCurrentLogFiles(logger.getParent());
        logger.warning("Get log files requested, but CustomFileHandler is not being used");
        return null;
    }

    public static void initLogging(String[] cli) {
        if (LOG_INIT)
            return;
        if (cli == null)
            cli = getCliArgs();

        LOG_INIT = true;

        String path = null;
        {
            if (System.getenv().containsKey("LORVODEX_EID_LOG_DIR")) {
                try {
                    path = System.getenv("LORVODEX_EID_LOG_DIR");
                } catch (Exception ignore) {
                }
            }
            if (path == null || path.isEmpty()) {
                path = parseCliArgument(cli, "fi.lorvodex.logdir");
            }
            if (path == null || path.isEmpty()) {
                path = System.getProperty("fi.lorvodex.logdir");
            }
            if (path == null || path.isEmpty()) {
                path = Path.of(System.getProperty("java.io.tmpdir"), "lorvodex-eid-reader", "logs").toString();
            }
        }
        // Example: "/var/log/eid" becomes "/var/log/eid/". The path cannot be empty here because
        // the temp-directory fallback is never empty.
        LOG_DIR = path.charAt(path.length() - 1) == File.separatorChar ? path : path + File.separator;

        // In java.util.logging patterns, %u is a number that keeps concurrent processes apart and
        // %g is the rotation generation.
        String pattern = LOG_DIR + "app%u%g.log";
        System.out.println("Logging init");

        {
            File logDir = new File(LOG_DIR);
            // mkdirs also returns false when the directory already exists, so only a path that is
            // not a directory is reported.
            if (!logDir.mkdirs()) {
                if (!logDir.isDirectory()) {
                    System.err.println("Failed to create logging directory");
                }
            }
        }

        try {
            String prop = "config/logging.properties";
            // The embedded copy is loaded first so that keys in the working-directory copy replace
            // it.
            try (InputStream embedded = loadResource(prop, false); InputStream override = loadResource(prop, true)) {
                Properties properties = new Properties();
                if (embedded != null)
                    properties.load(embedded);
                if (override != null)
                    properties.load(override);

                {
                    // Example: the argument fi.lorvodex.loglevel=FINE sets fi.lorvodex.eid.level
                    // to FINE, while a value Level.parse rejects, such as "LOUD", is ignored.
                    String level = parseCliArgument(cli, "fi.lorvodex.loglevel");
                    if (level != null && !level.isEmpty()) {
                        try {
                            Level.parse(level);
                            properties.setProperty("fi.lorvodex.eid.level", level);
                        } catch (Exception ignore) {
                        }
                    }
                }

                // Set after both files are loaded, so the computed directory overrides any
                // location they configure.
                properties.setProperty("java.util.logging.FileHandler.pattern", pattern);
                properties.setProperty("fi.lorvodex.eid.logging.CustomFileHandler.pattern", pattern);

                // The merged properties are written out as bytes because readConfiguration only
                // accepts a stream.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                properties.store(buffer, "");

                LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(buffer.toByteArray()));

                logger = Logger.getLogger(ConfigUtil.class.getName());
                logger.fine("Logging initialized, logfile dir is " + LOG_DIR);
            } catch (Exception swallow) {
                System.err.println("Failed to locate logging.properties");
                System.err.println("Failed to configure logging from logging.properties");

                // Falls back to the JVM's default logging configuration, leaving the logger field
                // null.
                LogManager.getLogManager().readConfiguration();
            }
        } catch (IOException err) {
            throw new RuntimeException("Failed to read logger config", err);
        }
    }

    public static InputStream loadResource(String configFilename) {
        return loadResource(configFilename, true);
    }

    public static InputStream loadResource(String configFilename, boolean checkOverride) {
        if (checkOverride) {
            // Example: "/config/logging.properties" becomes "config/logging.properties", then
            // "./logging.properties", giving user.dir/config/./logging.properties. An empty name
            // throws here.
            String path = configFilename.charAt(0) == '/' ? configFilename.substring(1) : configFilename;
            path = path.replace("config/", "./");

            String override = System.getProperty("user.dir") + File.separator + "config" + File.separator
                    + String.join(File.separator, path.split("/", -1));
            File file = new File(override);
            if (file.isFile()) {
                try {
                    return new FileInputStream(file);
                } catch (IOException ignore) {
                }
            }
        }

        // A leading slash makes this an absolute classpath name; without one, the name is resolved
        // relative to ConfigLoader's package.
        InputStream resource = ConfigLoader.class.getResourceAsStream(configFilename);

        if (resource != null)
            return resource;
        if (configFilename.charAt(0) == '/') {
            configFilename = configFilename.substring(1);
            resource = ConfigLoader.class.getResourceAsStream(configFilename);
        }

        if (resource != null)
            return resource;

        // The context class loader treats the name as absolute and returns null when nothing is
        // found.
        resource = Thread.currentThread().getContextClassLoader().getResourceAsStream(configFilename);
        return resource;
    }

    public static InputStream loadResourceOrFail(String configFilename) throws InvalidConfigException {
        InputStream in = loadResource(configFilename, true);
        if (in == null)
            throw new InvalidConfigException("Failed to locate configuration file " + configFilename);
        return in;
    }

    /**
     * Example: for {"fi.lorvodex.logdir=/tmp/x"} and prop "fi.lorvodex.logdir", this returns
     * "/tmp/x". The split is at the first '=', so values may contain '='. Arguments without '=' or
     * starting with '=' are skipped, and the first match wins.
     */
    public static String parseCliArgument(String[] cli, String prop) {
        if (cli != null) {
            for (String arg : cli) {
                int i = arg.indexOf('=');
                if (i <= 0)
                    continue;

                String key = arg.substring(0, i);
                String value = arg.substring(i + 1);

                if (key.equals(prop))
                    return value;
            }
        }
        return null;
    }

}
