/*
 * Serializes access to one Swing-based signing UI so that only one caller at a time drives the
 * card reader and its dialogs. A lazily created singleton, built on the event dispatch thread,
 * applies the configured look and feel and creates the shared GUIApplicationImpl. It then adds a
 * tray icon if the configuration and platform allow it. Callers get a GUIWindowHandle from
 * getWindowHandle, which takes a fair lock and sets the current locale. Each handle operation
 * connects to the card reader on first use and delegates to GUIApplicationImpl, turning null
 * results into cancellation or internal errors. Closing the handle closes the signing service,
 * clears dialogs and unlocks, so the thread that opened a handle must also close it.
 */
package fi.lorvodex.eid.gui;

import fi.lorvodex.eid.common.JavaSecurityProvider;
import fi.lorvodex.eid.common.LocaleProvider;
import fi.lorvodex.eid.common.config.ApplicationProperties;
import fi.lorvodex.eid.common.exception.GUIException;
import fi.lorvodex.eid.ecard.ASNParseUtils.KeyUsageFlags;
import fi.lorvodex.eid.ecard.SigningService;
import fi.lorvodex.eid.ecard.SigningService.ECardCertificate;
import fi.lorvodex.eid.ecard.SigningService.ECardPrivateKey;
import fi.lorvodex.eid.ecard.SupportedAlgorithm;
import fi.lorvodex.eid.ecard.SupportedAlgorithm.DigestType;
import fi.lorvodex.eid.ecard.exceptions.EIDException;
import fi.lorvodex.eid.gui.exception.GUIInternalException;
import fi.lorvodex.eid.gui.exception.GUITimeoutException;
import fi.lorvodex.eid.gui.exception.GUIUserCancelException;

import java.awt.SystemTray;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * GUI implementation.
 * <p>
 * This uses local system swing UI.
 * </p>
 * 
 */
public class GUIApplication {

    private static final Logger logger = Logger.getLogger(GUIApplication.class.getName());
    
    /**
     * Volatile is required by the double-checked locking below, so a thread that sees a non-null
     * value also sees a fully constructed instance.
     */
    private static volatile GUIApplication instance = null; 
    
    private static GUIApplication getInstance() {
        if (instance == null) {
            synchronized (GUIApplication.class) {
                // The first creation must run on the event dispatch thread because the constructor
                // changes the look and feel and builds Swing objects; the assert is only checked
                // when assertions are enabled.
                assert SwingUtilities.isEventDispatchThread() : "Gui application init must be done from the event loop";
                if (instance == null) {
                    instance = new GUIApplication();
                }
            }
        }
        return instance;
    }

    /**
     * Fair mode hands the window to waiting callers in the order they asked when they use the
     * timed tryLock; the same thread taking it twice is refused explicitly in getWindowHandleImpl.
     */
    private final ReentrantLock guiWindowLock = new ReentrantLock(true);
    private final GUIApplicationImpl application;
    private GUISystemTray tray;
    /**
     * Time of the last handle opening, compared with the configured preserve seconds to decide
     * whether the cached terminal selection is dropped; it is read and written only while
     * guiWindowLock is held.
     */
    private long lastUsed = System.currentTimeMillis();
    
    private GUIApplication() {
        assert SwingUtilities.isEventDispatchThread() : "Gui application init must be done from the event loop";
        // use correct look and feel
        if (ApplicationProperties.getInstance().isGUIUsePlatformLook()) {
            try {
                String system = UIManager.getSystemLookAndFeelClassName();
                // Only logs when a non-Metal platform look is found; setLookAndFeel is called in
                // both cases.
                if (!"javax.swing.plaf.metal.MetalLookAndFeel".equals(system)) {
                    logger.info("Using platform look and feel " + system);
                }
                UIManager.setLookAndFeel(system);
            } catch (Exception err) {
                logger.log(Level.WARNING, "Error using system default styles", err);
            }
        } else {
            try {
                UIManager.setLookAndFeel( new MetalLookAndFeel() );
            } catch( UnsupportedLookAndFeelException e ) {
                // Ignore, keep the current look and feel
            }
        }
        application = new GUIApplicationImpl();
        // The tray is created after application because GUISystemTrayImpl receives it for its menu
        // actions.
        initSystemTray();
        logger.info("GUI application started");
    }

    /**
     * Locks the GUI window until closed
     * 
     * @return Handle for a locked GUI window. The handle must be closed to release the lock.
     * @throws GUITimeoutException In case the handle was not acquired within the given timeout
     */
    public static GUIWindowHandle getWindowHandle(Locale locale, long timeout, TimeUnit unit) throws GUIException {
        return getInstance().getWindowHandleImpl(locale, timeout, unit);
    }

    /**
     * Locks the GUI window until closed
     * 
     * @return Handle for a locked GUI window. The handle must be closed to release the lock.
     */
    private GUIWindowHandle getWindowHandleImpl(Locale locale, long timeout, TimeUnit unit) throws GUIException {
        // Without this check, ReentrantLock would let the same thread lock again, and a second
        // handle would share the window with the first one.
        if (guiWindowLock.isHeldByCurrentThread()) {
            throw new GUIInternalException("Invalid call to getWindowHandle, a handle is already held by the current thread");
        }
        try {
            logger.info("Attempting to lock gui window. Timeout=" + unit.toMillis(timeout));
            // A zero or negative timeout uses the untimed tryLock, which returns at once and does
            // not honor the lock's fairness.
            if (timeout <= 0) { // attempt to lock without blocking
                if (guiWindowLock.tryLock()) {
                    try {
                        LocaleProvider.setCurrentLocale(locale);
                        WindowHandleImpl window = new WindowHandleImpl();
                        logger.info("GUI window " + window + " locked");
                        return window;
                    } catch (Throwable err) {
                        guiWindowLock.unlock();
                        throw err;
                    }
                } else { // timeout
                    throw new TimeoutException();
                }
            } else { // try to lock with timeout
                // The timed tryLock honors fairness and can be interrupted while waiting.
                if (guiWindowLock.tryLock(timeout, unit)) {
                    try {
                        LocaleProvider.setCurrentLocale(locale);
                        WindowHandleImpl window = new WindowHandleImpl();
                        logger.info("GUI window " + window + " locked");
                        return window;
                    } catch (Throwable err) {
                        guiWindowLock.unlock();
                        throw err;
                    }
                } else {
                    throw new TimeoutException();
                }
            }
        } catch (InterruptedException | TimeoutException err) {
            throw new GUITimeoutException();
        }
    }
    
    /**
     * Leaves tray null when the tray is disabled in configuration or the platform has no system
     * tray.
     */
    private void initSystemTray() {
        if (!ApplicationProperties.getInstance().isGUITrayEnabled()) {
            logger.info("Tray disabled");
            this.tray = null;
            return;
        }
        if (SystemTray.isSupported()) {
            logger.info("Init SystemTray");
            this.tray = new GUISystemTrayImpl(application);
        } else {
            logger.warning("SystemTray not available");
            this.tray = null;
        }
    }

    /**
     * Handle for exclusive use of the GUI window, valid from getWindowHandle until close; its
     * operations connect to the card reader on demand.
     */
    public interface GUIWindowHandle extends AutoCloseable {

        /**
         * Ensures we have a connection with the card reader.
         * 
         * Uses the existing connection or connects if necessary. 
         * 
         * @throws GUIException
         */
        public void connect() throws GUIException;
        
        @Override
        public void close();

        /**
         * Handles an internal exception.
         * @param err
         */
        public void handleException(Exception err);

        /**
         * Prompt user for key
         * @param keySelector
         * @param hashAlgorithm
         * @throws GUIException
         */
        public ECardPrivateKey selectPrivateKey(KeyUsageFlags[] keySelector,
                DigestType hashAlgorithm) throws GUIException;

        /**
         * Loads certificate for the given key.
         * @param key
         * @throws GUIException
         */
        public ECardCertificate loadCertificate(ECardPrivateKey key)
                throws GUIException;

        /**
         *  Loads contents certificate.
         * @param certData
         */
        public X509Certificate loadCertificateContents(ECardCertificate certData) throws GUIException;

        /**
         * Gets the algorithms supported by the card.
         * @throws GUIException
         */
        public List<SupportedAlgorithm> listSupportedAlgorithms() throws GUIException;

        /**
         * Single-digest variant; the implementation routes it through the mass-signing method with
         * a one-element list.
         */
        public SigningOperationResult sign(DigestType supportedDigestType,
                ECardPrivateKey key, byte[] fileHash, String filename)
                        throws GUIException;

        /**
         * The returned result holds one entry per element of digestsToSign; the implementation
         * checks the count.
         */
        public MassSigningOperationResult sign(
                DigestType algorithm,
                ECardPrivateKey key,
                List<byte[]> digestsToSign,
                String optFilename) throws GUIException;

        public void setLocale(Locale locale);
        
        /**
         * Groups the per-digest signing results with the certificates and the algorithm used.
         */
        public interface MassSigningOperationResult {

            public List<X509Certificate> getCertificates();

            public SupportedAlgorithm getAlgorithm();

            public SigningOperationResult[] getResults();
            
        }
        
        /**
         * Result from signing.
         */
        public interface SigningOperationResult {
            
            /**
             * The data that was signed.
             * @return
             */
            public byte[] getDataToSign();
            
            /**
             * The signature.
             * @return
             */
            public byte[] getSignature();
            
        }
    }

    /**
     * Created only while the current thread holds guiWindowLock; it owns the signing service
     * opened for it and releases both on close.
     */
    private class WindowHandleImpl implements GUIWindowHandle {
        
        private SigningService service;
        /**
         * Makes close idempotent so that the lock is unlocked exactly once per handle.
         */
        private boolean closed;
        /**
         * Only stored and returned by the accessors below; no other handle method reads it.
         */
        private Locale locale;

        public WindowHandleImpl() throws GUIException {
            assert guiWindowLock.isHeldByCurrentThread();
            logger.info("Window handle opened for " + Thread.currentThread());
            // Example: with a preserve time of 60 seconds and a last use 90 seconds ago, lastUsed
            // plus 60000 ms is before now, so the cached terminal choice is cleared and the user
            // picks again; within 60 seconds it is kept.
            if (lastUsed + TimeUnit.SECONDS.toMillis(ApplicationProperties.getInstance().getGUIPreserveTerminalSelectSec()) < System.currentTimeMillis()) {
                application.clearCachedTerminalSelect();
            }
            lastUsed = System.currentTimeMillis();
        }

        @Override
        public synchronized void close() {
            if (closed) return;
            closed = true;
            // Try-with-resources closes the signing service when the block ends and skips it if it
            // is null because connect was never called; dialog errors are only logged so that the
            // finally block always unlocks.
            try (SigningService service = this.service) {
                try {
                    application.clearDialogs();
                } catch (RuntimeException err) {
                    logger.log(Level.WARNING, "Error closing dialogs", err);
                }
            } finally {
                // Unlock must run on the thread that locked, because ReentrantLock throws
                // IllegalMonitorStateException for any other thread.
                assert guiWindowLock.isHeldByCurrentThread();
                guiWindowLock.unlock();
                logger.info("GUI window " + this + " released");
            }
        }

        @Override
        public synchronized void connect() throws GUIException {
            // Connects at most once per handle; later calls reuse the same service until close.
            if (service == null) {
                logger.info("Connecting to card reader");
                service = application.createSigningServiceImpl();
            }
        }

        @Override
        public void handleException(Exception err) {
            application.handleException(err);
        }
        @Override
        public List<SupportedAlgorithm> listSupportedAlgorithms() throws GUIException {
            connect();
            // The card's algorithms are filtered down to those the Java security provider can
            // handle; unsupported ones are logged and dropped, so the list can be empty.
            List<SupportedAlgorithm> cardAlgorithms = application.listSupportedAlgorithms(service);
            
            List<SupportedAlgorithm> jvmSupportedAlgorithms = new ArrayList<>();
            for (SupportedAlgorithm alg : cardAlgorithms) {
                if (JavaSecurityProvider.isSupported(alg)) {
                    jvmSupportedAlgorithms.add(alg);
                } else {
                    logger.warning("JVM doesn't support " + alg.getDigestName());
                }
            }
            
            return jvmSupportedAlgorithms;
        }
        @Override
        public ECardCertificate loadCertificate(ECardPrivateKey key) throws GUIException {
            connect();
            ECardCertificate certificate = application.getCertificate(service, key);
            // A missing certificate is routed through handleException, whose returned exception is
            // then thrown.
            if (certificate == null) {
                throw application.handleException(new EIDException("Failed to locate certificate for " + key.getLabel()));
            } else {
                return certificate;
            }                
        }
        @Override
        public X509Certificate loadCertificateContents(ECardCertificate certData) throws GUIException {
            connect();
            return application.parseCert(service, certData);
        }
        @Override
        public ECardPrivateKey selectPrivateKey(KeyUsageFlags[] keySelector, DigestType supportedDigestType) throws GUIException {
            connect();
            ECardPrivateKey key = application.selectPrivateKeyImpl(service, keySelector, supportedDigestType);
            // A null key means the user cancelled the key selection.
            if (key == null)
                throw application.handleException(new GUIUserCancelException());
            return key;
        }
        
        public Locale getLocale() {
            return locale;
        }

        @Override
        public void setLocale(Locale locale) {
            this.locale = locale;
        }

        @Override
        public MassSigningOperationResult sign(DigestType algorithm,
                ECardPrivateKey key, List<byte[]> digestsToSign,
                String optFilename) throws GUIException {
            connect();
            // An empty filename is passed on as null, so the application sees a single "no name"
            // value.
            MassSigningOperationResult result = application.signImpl(service, digestsToSign,  algorithm, key, (optFilename == null || optFilename.isEmpty() ? null : optFilename));
            // A null result means the user cancelled; a count mismatch is an internal error, for
            // example 3 digests but 2 results gives "was 2, expected 3".
            if (result == null)
                throw application.handleException(new GUIUserCancelException());
            else if (result.getResults().length != digestsToSign.size())
                throw application.handleException(new EIDException("INTERNAL ERROR, mismatch between mass sign result and request size (was " + result.getResults().length + ", expected " + digestsToSign.size() + ")"));
            else
                return result;
        }

        @Override
        public SigningOperationResult sign(DigestType supportedDigestType, ECardPrivateKey key, byte[] fileHash, String filename) throws GUIException {
            connect();
            // The single hash goes through the mass-signing method, which already rejects null and
            // wrong counts, so the checks below repeat them for one entry.
            MassSigningOperationResult result = sign(supportedDigestType, key, Arrays.asList(new byte[][] {fileHash}), filename);
            if (result == null)
                throw application.handleException(new GUIUserCancelException());
            else {
                SigningOperationResult[] results = result.getResults();
                if (results.length != 1)
                    throw application.handleException(new EIDException("INTERNAL ERROR, mismatch between mass sign result and request size (was " + results.length + ", expected 1)"));
                else
                    return results[0];
            }
        }
    }
}
