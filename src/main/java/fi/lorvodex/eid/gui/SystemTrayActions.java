package fi.lorvodex.eid.gui;

import fi.lorvodex.eid.common.LocaleProvider;
import fi.lorvodex.eid.common.config.ApplicationProperties;
import fi.lorvodex.eid.common.config.ConfigLoader;
import fi.lorvodex.eid.common.config.ConfigUtil;
import fi.lorvodex.eid.common.exception.InvalidConfigException;
import fi.lorvodex.eid.gui.exception.GUIInternalException;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Implementations of the system tray actions.
 */
abstract class SystemTrayActions {
    /**
     * Logger instance
     */
    private static final Logger logger = Logger.getLogger(SystemTrayActions.class.getName());
    
    /**
     * Application
     */
    private final GUIApplicationImpl application;
    
    public SystemTrayActions(GUIApplicationImpl application) {
        this.application = application;
    }

    /**
     * Handle check for updates action.
     * NB: intentionally does not implement anything.
     * 
     * @param url @NotNull wanted url
     */
    protected void checkForUpdatesImpl(URL url) {
        // Intentionally just no-op
        logger.info("Check do updates not implemented :)");
    }

    /**
     * Close the application
     */
    public void closeApplicationImpl() {
        logger.info("Close the application (via Tray)");
        // Terminates the JVM with status 0.
        System.exit(0);
    }

    /**
     * Get about URL from configuration
     * 
     * @return @Nullable about URL
     */
    protected URL getAboutURL() {
        try {
            String url = ApplicationProperties.getInstance().getGUITrayAboutURL();
            if (url == null || url.isEmpty())
                return null;
            return new URL(url);
        } catch (MalformedURLException err) {
            logger.log(Level.WARNING, "Invalid about URL", err);
        }
        return null;
    }

    /**
     * Load application icon embedded in resources.
     * 
     * @return loaded image icon
     */
    protected Image getIcon() {
        // A 1x1 transparent image stands in for a failed load, so callers never receive null.
        String resource = "/images/lorvodex_favicon_16x16.png";
        try {
            try (InputStream in = ConfigUtil.loadResourceOrFail(resource)) {
                return Toolkit.getDefaultToolkit().createImage(in.readAllBytes());
            }
        } catch (InvalidConfigException | IOException | NullPointerException e) {
            // Should never happen, return an empty image
            logger.log(Level.WARNING, "Failed to load lorvodex icon", e);
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB_PRE);
        }
    }

    /**
     * Get update URL from configuration
     * 
     * @return @Nullable update URL
     */
    protected URL getUpdateURL() {
        try {
            String url = ApplicationProperties.getInstance().getGUITrayUpdateURL();
            // A missing or empty setting and a malformed value both yield null.
            if (url == null || url.isEmpty())
                return null;
            return new URL(url);
        } catch (MalformedURLException err) {
            logger.log(Level.WARNING, "Invalid about URL", err);
        }
        return null;
    }

    /**
     * Get application version information string
     * 
     * @return version info string
     */
    protected String getVersionInfo() {
        String version = ConfigLoader.getApplicationVersion();
        // Falls back to the plain application name when no version is known.
        if (version != null)
            return LocaleProvider.formatMessage("SYSTEM_TRAY_APP_NAME_VERSION", version);
        return LocaleProvider.formatMessage("APP_NAME");
    }

    private void handleLogOutput(Path outputPath, File[] inputFiles) throws IOException {
        // TRUNCATE_EXISTING makes an existing target be fully replaced rather than appended to.
        try (OutputStream out = Files.newOutputStream(outputPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            List<Path> stack = new ArrayList<>();
            if (ApplicationProperties.getInstance().isGUILogDownloadLatestOnly()) {
                // Only the first array entry is copied, and it skips the readable-file check used
                // in the other branch. An empty array would throw here.
                stack.add(inputFiles[0].toPath());
            } else {
                for (File input : inputFiles) {
                    if (input.isFile() && input.canRead()) {
                        stack.add(input.toPath());
                    } else {
                        logger.fine("Skip " + input);
                    }
                }
            }
            // Files are written oldest first. Each pass picks the entry with the earliest
            // modification time and removes it, so the loop runs once per entry. Ties keep the
            // earlier entry because the comparison is strict.
            logger.info(() -> "Start system log download, files=" + stack);
            while (!stack.isEmpty()) {
                Path oldestFile = stack.get(0);
                FileTime oldestFileModDate = readModTime(oldestFile);
                for (Path inputFile : stack) {
                    FileTime modDate = readModTime(inputFile);
                    if (modDate.compareTo(oldestFileModDate) < 0) {
                        oldestFile = inputFile;
                        oldestFileModDate = modDate;
                    }
                }
                // Removes by Path equality. With duplicates, only one occurrence goes per pass,
                // and the others are copied again in later passes.
                stack.remove(oldestFile);
                boolean writeError = false;
                try (InputStream in = Files.newInputStream(oldestFile, StandardOpenOption.READ)) {
                    // Set only after the input opened. From here on, any IOException from
                    // transferTo, on the read or the write side, aborts the whole download.
                    // Failures to open a file are logged and that file is skipped.
                    writeError = true;
                    in.transferTo(out); // Ignore number of bytes copied
                } catch (NoSuchFileException ignore) { // $codepro.audit.disable logExceptions
                    logger.finest("Ignored file not found: " + oldestFile); // Possible if between listFiles and now the file was removed
                } catch (IOException err) {
                    if (writeError) // File write error, throw
                        throw err;
                    logger.log(Level.WARNING, "Failed to write output file " + oldestFile, err);
                }
            }
        }
    }

    /**
     * The lock only covers fetching the file list and scheduling. The dialog and the copy run
     * later on the event thread, outside it.
     */
    protected synchronized void handleSystemLogDownload() {
        final File files[] = ConfigUtil.getCurrentLogFiles();
        if (files == null) {
            logger.warning("Failed to locate log files");
            return;
        }
        
        // Show the user file chooser for the output. Must be done from the event dispatch thread,
        // so we must break out of the current thread and schedule the work to be run in the AWT event-dispatch thread
        EventQueue.invokeLater(() -> {
            // Use Java native swing UI to save
            JFileChooser fileChooser = newChooser();
            fileChooser.setDialogTitle(LocaleProvider.formatMessage("SYSTEM_TRAY_DOWNLOAD_LOG_CHOOSE_LOCATION"));
            // A freshly built chooser normally has no selection, so the default name lands in the
            // user's home directory.
            File home = fileChooser.getSelectedFile();
            if (home == null)
                home = new File(System.getProperty("user.home"));
            fileChooser.setSelectedFile(new File(home, "lorvodex-eid.log"));
            fileChooser.setFileFilter(new FileNameExtensionFilter("Log Files (*.log)", "log"));
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setAcceptAllFileFilterUsed(true);
            fileChooser.setFileHidingEnabled(true);
            int userSelection = fileChooser.showSaveDialog(application.initDialogParent());
            if (userSelection == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                if (selectedFile != null) {
                    try {
                        if (selectedFile.isDirectory())
                            throw new IOException("Output is directory");
                        handleLogOutput(selectedFile.toPath(), files);
                        logger.info("System log download finished");
                        if (Desktop.isDesktopSupported()) {
                            Desktop desktop = Desktop.getDesktop();
                            try {
                                // Opens the folder containing the saved file. Failing to open it
                                // does not turn the download into an error.
                                desktop.browse(selectedFile.getParentFile().toURI());
                            } catch(IOException ignore) { // $codepro.audit.disable logExceptions
                                // Doesn't matter, just ignore
                                logger.log(Level.FINE, "Failed to browse " + selectedFile, ignore);
                            }
                        }
                    } catch (IOException err) {
                        // I/O failures show the localized I/O message. Anything else is wrapped
                        // and goes through the generic exception handler.
                        application.showErrorDialog(LocaleProvider.formatMessage("SYSTEM_TRAY_DOWNLOAD_IO_ERROR"), false);
                        logger.log(Level.WARNING, "Failed to write log file", err);
                    } catch (Exception err) {
                        application.handleException(new GUIInternalException(err));
                        logger.log(Level.WARNING, "Failed to write log file", err);
                    }
                }
            } else {
                logger.fine("Save command cancelled");
            }
        });
    }

    /**
     * Create new file chooser
     * 
     * @return new file chooser with system look and feel
     */
    private JFileChooser newChooser() {
        final LookAndFeel prev = UIManager.getLookAndFeel();
        // Already native, so no switch is needed.
        if (prev.isNativeLookAndFeel())
            return new ConfirmJFileChooser();
        final ConfirmJFileChooser chooser;
        try {
            // The look and feel is global, so it is switched only while the chooser is
            // constructed. The chooser keeps the system UI, and other windows keep the previous
            // one after the restore below.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // If setting the system look and feel or constructing the chooser throws, a chooser is
            // built with the previous look and feel instead.
            chooser = new ConfirmJFileChooser();
        } catch (Exception e) {
            // No system L&F, ignore
            try {
                UIManager.setLookAndFeel(prev);
            } catch (UnsupportedLookAndFeelException e1) {
                // No idea how this could possibly happen, so ignore this
            }
            return new ConfirmJFileChooser();
        } catch (Throwable e) {
            // Ensure to restore the previous L&F
            try {
                UIManager.setLookAndFeel(prev);
            } catch (UnsupportedLookAndFeelException e1) {
                // No idea how this could possibly happen, so ignore this
            }
            // Errors are rethrown only after the previous look and feel is back in place.
            throw e;
        }
        // Restore the previous L&F
        try {
            UIManager.setLookAndFeel(prev);
        } catch (UnsupportedLookAndFeelException e) {
            // No idea how this could possibly happen, so ignore this
        }
        return chooser;
    }

    /**
     * Open external url link (if applicable)
     */
    protected void openURLImpl(URL url) {
        try {
            logger.info("Open URL " + url);
            Desktop desktop = Desktop.getDesktop();
            // Missing desktop support, a bad URI or a null URL all end in the warning below
            // instead of propagating.
            desktop.browse(url.toURI());
        } catch (Exception swallow) {
            logger.log(Level.WARNING, "Error opening link " + url, swallow);
        }
    }

    private FileTime readModTime(Path path) throws IOException {
        try {
            // A file removed since listing gets epoch 0, so it is chosen first. Its open then
            // fails with NoSuchFileException and it is skipped.
            return Files.getLastModifiedTime(path);
        } catch (NoSuchFileException err) { // $codepro.audit.disable logExceptions
            // Possible if between listFile and now the file removed, bad luck
            return FileTime.fromMillis(0L);
        }
    }
    
    private class ConfirmJFileChooser extends JFileChooser {
        @Override
        public void approveSelection() {
            File f = getSelectedFile();
            // Declining the prompt cancels the whole dialog, so showSaveDialog returns a
            // non-approve result and nothing is written.
            if (ApplicationProperties.getInstance().isGUILogDownloadConfirmOverwrite() && f.exists()) {
                boolean ok = application.collectOkCancel(LocaleProvider.formatMessage("FILE_OVERRIDE_CONFIRM", f.toString()), JOptionPane.WARNING_MESSAGE);
                if (ok) {
                    super.approveSelection();
                } else {
                    super.cancelSelection();
                }
            } else {
                super.approveSelection();
            }
        }
    }
    
}
