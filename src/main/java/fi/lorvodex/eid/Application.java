/*
 * Starts the reader process. Arguments and logging are set up first. Font and java.home settings
 * are then filled in when the runtime has no home of its own. Next the process logs its
 * environment, opens the smart-card terminal factory and starts the local HTTP server on the
 * configured port. Last, it schedules the Swing window on the event thread. Any error in main
 * before the GUI step ends the process with exit code 1.
 */
package fi.lorvodex.eid;

import fi.lorvodex.eid.common.TerminalFactoryProvider;
import fi.lorvodex.eid.common.config.ApplicationProperties;
import fi.lorvodex.eid.common.config.ConfigLoader;
import fi.lorvodex.eid.common.config.ConfigUtil;
import fi.lorvodex.eid.gui.GUIApplication;
import fi.lorvodex.eid.rest.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.TerminalFactory;
import javax.swing.SwingUtilities;

public class Application {

	/**
	 * Evaluated once when the class loads, so it records whether the runtime set java.home before
	 * main replaces a missing value with user.dir.
	 */
	private static final boolean NATIVE = System.getProperty("java.home") == null;
	private static Logger logger;

	/**
	 * An explicit sun.awt.fontconfig wins, and a set java.home means the JVM's own fonts are used.
	 * Only when both are missing is the bundled resource copied to a temporary file and
	 * registered. This must run before main overrides java.home, or the java.home check would
	 * always return early. Failures are only logged.
	 */
	private static void initFonts() {
		if(System.getProperty("sun.awt.fontconfig") != null) {
			logger.info("Fonts loaded from " + System.getProperty("sun.awt.fontconfig"));
			return;
		}

		final String FONT_CONFIG = "/font/fontconfig.properties";

		String home = System.getProperty("java.home");
		if(home != null) {
			logger.finest("Using JVM " + home +  " fonts");
			return;
		} else {
			logger.finest("java.home not set");
		}

		try(InputStream prop = ConfigUtil.loadResourceOrFail(FONT_CONFIG)) {
			Properties props = new Properties();
			props.load(prop);

			File tmp = File.createTempFile("fontconfig", ".properties");
			try(FileOutputStream out = new FileOutputStream(tmp)) {
				props.store(out, " Generated font config.");
			}
			logger.fine("Created tmp file " + tmp);

			tmp.deleteOnExit();

			logger.info("Set sun.awt.fontconfig to " + tmp.getAbsolutePath());
			System.setProperty("sun.awt.fontconfig", tmp.getAbsolutePath());

		} catch(Exception swallow) {
			logger.log(Level.WARNING, "Error configuring fonts", swallow);
		}
	}

	public static void main(String[] args) throws Exception {
		/**
		 * Ultra early setup, args.
		 */
		try {
			// Done before anything else, because every later step logs through the logger created
			// right after.
			ConfigUtil.setCliArgs(args);
			ConfigUtil.initLogging(args);
			logger = Logger.getLogger(Application.class.getName());

			initFonts();

			logger.info("Application bootstrap");

			logger.info(() -> "Lorvodex-eid-reader (version " + ConfigLoader.getApplicationVersion() + ")");
			logger.info("java: " + System.getProperty("java.vm.name"));
			logger.info("cwd: " + System.getProperty("user.dir"));
			logger.info(() -> "pid: " + ProcessHandle.current().pid());

			List<String> rawArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
			if(rawArgs != null) {
				for(String arg : rawArgs) {
					logger.info(() -> "arg: " + arg);
				}
			}

			for(String arg : args) {
				logger.info(() -> "arg: " + arg);
			}

			String home = System.getProperty("java.home");
			if(home == null) {
				logger.finest("java.home not set");
				home = System.getProperty("user.dir");
			}

			// True only when java.home was missing and user.dir gave a value, since otherwise home
			// equals java.home; e.g. java.home null and user.dir /opt/app sets java.home to
			// /opt/app.
			if(home != null && !home.equals(System.getProperty("java.home"))) {
				logger.info("Override java.home from " + System.getProperty("java.home") + " to " + home);
				System.setProperty("java.home", home);
			}

			logger.info("log dir: " + ConfigUtil.LOG_DIR);
			logger.info("java.home " + System.getProperty("java.home"));
			logger.info(NATIVE ? "Mode: native" : "Mode: jvm");
			logger.info(() -> "user.dir " + System.getProperty("user.dir"));

			TerminalFactory factory = TerminalFactoryProvider.newFactory();

			logger.info(() -> "System terminal factory is " + factory);
			// Startup continues without a working PC/SC backend, so the HTTP server and window
			// still come up.
			if("None".equals(factory.getType())) {
				logger.warning(() -> "Failed to initialize j2pcsc (terminal factory is type '"
						+ factory.getType() + "'");
			}

			if(Boolean.parseBoolean(System.getProperty("java.awt.headless"))) {
				logger.warning("java.awt.headless is set at startup");
				System.setProperty("java.awt.headless", "false");
			}

			Runtime.getRuntime().addShutdownHook(new Thread(() -> logger.info("Application at pid " + ProcessHandle.current().pid() + " exited")));

			logger.info(() -> "java.awt.headless " + System.getProperty("java.awt.headless"));

			int port = ApplicationProperties.getInstance().getRestServerPort();

			try {
				logger.info(() -> "Attempting to bind port " + port);
				// A bind failure is fatal: the process exits before the window is ever scheduled.
				Server.getInstance(port).start();
				logger.info(() -> "HTTP server startup success. Listening at " + port);
			} catch(IOException err) {
				logger.log(Level.WARNING, "Failed to bind port " + port, err);
				System.exit(1);
			}

			SwingUtilities.invokeLater(() -> {
				// Runs later on the event dispatch thread, so the outer catch does not see
				// failures here; they are only logged, and the handle is closed when the block
				// ends.
				try (GUIApplication.GUIWindowHandle window = GUIApplication.getWindowHandle(null, 0L, TimeUnit.NANOSECONDS)) {
					logger.info("GUI init success");
				} catch (Exception swallow) {
					logger.log(Level.WARNING, "Failed to init gui window", swallow);
				}
			});
		} catch(Throwable err) {
			err.printStackTrace();
			// Logging may have failed to initialize before the logger was created
			if(logger != null) {
				logger.log(Level.SEVERE, "FATAL ERROR DURING STARTUP", err);
			}
			System.exit(1);
		}
	}
}
