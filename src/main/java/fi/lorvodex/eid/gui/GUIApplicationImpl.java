/*
 * Swing front end for smart-card signing. It picks a card terminal (optionally reusing a cached
 * name), waits for a card, and opens a SigningService from the first ServiceLoader factory that
 * accepts the card. It then lets the user pick a private key, collects and verifies the PIN, and
 * signs each hash while a progress dialog can cancel the run, before walking the signing
 * certificate's issuer chain. Every dialog is built on the Swing event thread through
 * showTimeoutPanel, which hands the value back to the blocked caller through a one-slot queue with
 * a timeout. Card access is bracketed by startTransaction/endTransaction pairs. Most failures pass
 * through handleException, which clears the cached terminal, shows a message and returns the
 * exception to throw.
 */
package fi.lorvodex.eid.gui;

import fi.lorvodex.eid.common.JavaSecurityProvider;
import fi.lorvodex.eid.common.LocaleProvider;
import fi.lorvodex.eid.common.LocaleProvider.LocaleChangeListener;
import fi.lorvodex.eid.common.TerminalFactoryProvider;
import fi.lorvodex.eid.common.config.ApplicationProperties;
import fi.lorvodex.eid.common.config.ConfigUtil;
import fi.lorvodex.eid.common.exception.GUIException;
import fi.lorvodex.eid.ecard.ASNParseUtils;
import fi.lorvodex.eid.ecard.CardClientFactory;
import fi.lorvodex.eid.ecard.EIDUtils;
import fi.lorvodex.eid.ecard.SigningService;
import fi.lorvodex.eid.ecard.SigningService.ECardCertificate;
import fi.lorvodex.eid.ecard.SigningService.ECardPrivateKey;
import fi.lorvodex.eid.ecard.SupportedAlgorithm;
import fi.lorvodex.eid.ecard.SupportedAlgorithm.DigestType;
import fi.lorvodex.eid.ecard.exceptions.BadPINException;
import fi.lorvodex.eid.ecard.exceptions.EIDException;
import fi.lorvodex.eid.ecard.exceptions.PINLockedException;
import fi.lorvodex.eid.ecard.exceptions.PINRequiredException;
import fi.lorvodex.eid.gui.GUIApplication.GUIWindowHandle.MassSigningOperationResult;
import fi.lorvodex.eid.gui.GUIApplication.GUIWindowHandle.SigningOperationResult;
import fi.lorvodex.eid.gui.exception.GUIErrorMessage;
import fi.lorvodex.eid.gui.exception.GUIInternalException;
import fi.lorvodex.eid.gui.exception.GUITimeoutException;
import fi.lorvodex.eid.gui.exception.GUIUserCancelException;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.ServiceLoader;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

class GUIApplicationImpl extends JFrame {
	/**
	 * Builds and shows a dialog on the event thread and returns what the user chose;
	 * showTimeoutPanel reports both a null return and a thrown exception to its caller as null.
	 */
	@FunctionalInterface
	public static interface PanelCallback<T> {
		T collectValue();
	}

	
	/**
	 * Progress hook used by handleMassSign: start is called once with the hash count, isCancelled
	 * is polled before each signature, update after each attempt, and finished in a finally block.
	 */
	private static interface MassSignProgressCallback {
		void finished();

		boolean isCancelled();

		void start(int totalCount);

		void update(int progress);
	}

	/**
	 * Wraps a value with a display name; JOptionPane lists the objects by toString, so the name is
	 * what the user sees, and collectOption unwraps the value again.
	 */
	public static final class SelectionObject<T> {
		private final T value;
		private final String name;

		public SelectionObject(final T value, final String name) {
			this.value = value;
			this.name = name;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	/**
	 * Results stay in the same order as the input hashes; certificates and algorithm are filled in
	 * by handleMassSign after construction, and certificates holds the issuer chain starting at
	 * the signing certificate.
	 */
	private static class MassSigningOperationResultImpl implements MassSigningOperationResult {
		private final SigningOperationResult[] results;
        private List<X509Certificate> certificates;
        private SupportedAlgorithm algorithm;

		public MassSigningOperationResultImpl(SigningOperationResult[] results) {
			this.results = results;
		}


        @Override
        public SupportedAlgorithm getAlgorithm() {
            return algorithm;
        }
        
        public void setAlgorithm(SupportedAlgorithm algorithm) {
            this.algorithm = algorithm;
        }
        
        @Override
        public List<X509Certificate> getCertificates() {
            return certificates;
        }

        @Override
        public SigningOperationResult[] getResults() {
            return results;
        }
        
        public void setCertificates(List<X509Certificate> certificates) {
            this.certificates = certificates;
        }

        
		@Override
        public String toString() {
            return "MassSigningOperationResultImpl{" +
                            "results=" + Arrays.toString(results) +
                            ", certificates=" + certificates.stream().map(X509Certificate::getSubjectX500Principal).collect(Collectors.toList()) +
                            '}';
        }
	}

	/**
	 * Pairs one input hash with the signature produced for it; both arrays must be non-null or
	 * construction fails with NullPointerException.
	 */
	private static class SigningOperationResultImpl implements SigningOperationResult {
		private final byte[] hash;
        private final byte[] signature;

		public SigningOperationResultImpl(final byte[] hash, final byte[] signature) {
			this.hash = Objects.requireNonNull(hash);
			this.signature = Objects.requireNonNull(signature);
		}

		@Override
		public byte[] getDataToSign() {
			return this.hash;
		}


		@Override
		public byte[] getSignature() {
			return this.signature;
		}


		@Override
		public String toString() {
			return "SigningOperationResultImpl{" +
							"hash=" + EIDUtils.toHexString(this.hash) +
							", signature=" + EIDUtils.toHexString(this.signature) +
							'}';
		}
	}


	/**
	 * Modal progress dialog shared between the event thread, which shows and updates it, and the
	 * signing thread, which polls isCancelled; the flag is atomic and maxNumber volatile for that
	 * reason.
	 */
	private class MassSignProgressCallbackImpl implements MassSignProgressCallback {
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final JDialog dialog;
        private final JProgressBar progressBar;
        /**
         * Starts at -1 so the first update, even with 0, is applied.
         */
        private volatile int maxNumber = -1;

        public MassSignProgressCallbackImpl() {
            final GridLayout layout = new GridLayout(2, 1);
            layout.setVgap(10);

            final JPanel panel = new JPanel(layout);
            final JLabel msg = new JLabel(LocaleProvider.formatMessage("CALCULATING_SIGNATURES"));
            panel.add(msg);

            this.progressBar = new JProgressBar();
            panel.add(this.progressBar);

            final Object[] options = {LocaleProvider.formatMessage("CANCEL")};
            // Only a Cancel button is offered; closing the dialog by any route ends the blocking
            // setVisible in start, which marks the run as cancelled.
            final JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, getSmallLorvodexIcon(), options, null);
            this.dialog = optionPane.createDialog(initDialogParent(), GUIApplicationImpl.getAppTitle());
            this.dialog.setResizable(false);
            this.dialog.setModal(true);
            this.dialog.setIconImage(getSmallLorvodexImage());
            this.dialog.setAutoRequestFocus(true);
            // Both the closing event (user closes the window) and the closed event (dialog
            // disposed) set the flag, so either way of ending the dialog is seen by isCancelled.
            this.dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    if (!cancelled.get()) {
                        logger.info("Dialog window closed, interrupting main thread");
                    }
                    cancelled.set(true);
                }

                @Override
                public void windowClosed(WindowEvent e) {
                    if (!cancelled.get()) {
                        logger.info("Dialog window closed, interrupting main thread");
                    }
                    cancelled.set(true);
                }


            });

            center(this.dialog);
            this.dialog.pack();
        }

        /**
         * Safe to call from the signing thread: hiding and disposing is posted to the event
         * thread, which also ends the modal wait inside start.
         */
        @Override
        public void finished() {
            SwingUtilities.invokeLater(() -> {
                this.dialog.setVisible(false);
                this.dialog.dispose();
            });
        }

        @Override
        public boolean isCancelled() {
            return this.cancelled.get();
        }

        /**
         * setVisible on this modal dialog blocks the posted task until the dialog closes while
         * Swing keeps processing later events, including update tasks. When it returns, for a
         * Cancel click, a window close or finished disposing it, cancelled is set to true; since
         * finished runs only after the signing loop, an earlier return is seen by the loop as a
         * user cancel.
         */
        @Override
        public void start(int totalCount) {
            SwingUtilities.invokeLater(() -> {
                this.progressBar.setMinimum(0);
                this.progressBar.setMaximum(totalCount);
                this.dialog.setVisible(true);
                this.dialog.toFront();
                this.dialog.dispose();
                if (!this.cancelled.get()) {
                    logger.finer("Cancelled due to user input");
                }
                this.cancelled.set(true);
            });
        }

        /**
         * Counts can arrive out of order from posted tasks; only values above the highest seen
         * move the bar, so updates 3 then 2 leave it at 3.
         */
        @Override
        public void update(int count) {
            SwingUtilities.invokeLater(() -> {
                if (count > this.maxNumber) {
                    this.progressBar.setValue(count);
                    this.maxNumber = count;
                }
            });
        }
    }

	private static final Logger logger = Logger.getLogger(GUIApplicationImpl.class.getName());

	/**
	 * ArrayBlockingQueue rejects null, so showTimeoutPanel sends a null or failed callback result
	 * as this sentinel; a real null from poll then means only a timeout.
	 */
	private static final Object NULL_VALUE_SAFE_GUARD = new Object();


	/**
	 * Falls back to a fixed title when the lookup is null, blank, or returns the key itself.
	 */
	public static String getAppTitle() {
		final String appName = LocaleProvider.formatMessage("APP_NAME");
		if (appName == null || appName.isBlank() || appName.equals("APP_NAME")) {
			return "Lorvodex EID reader";
		}
		return appName;
	}

	/**
	 * Reads the whole stream into an icon and closes it; returns null for a null stream or a read
	 * error.
	 */
	private static ImageIcon getIcon(final InputStream icon) {
		if (icon != null) {
			try (final InputStream in = icon) {
				return new ImageIcon(icon.readAllBytes());
			} catch (final IOException e) {
				logger.log(Level.WARNING, "Error reading icon", e);
			}
		}
		return null;
	}

	/**
	 * Returns null on any failure, so callers check the icon before using it.
	 */
	private static ImageIcon getSmallLorvodexIcon() {
		final String resource = "/images/lorvodex_favicon_32x32.png";
		try (final InputStream in = ConfigUtil.loadResource(resource)) {
			return getIcon(in);
		} catch (final Exception e) {
			logger.log(Level.WARNING, "Failed to load lorvodex icon", e);
		}
		return null;
	}

	/**
	 * On failure returns a 1x1 blank image instead of null, so callers can pass the result
	 * straight to setIconImage.
	 */
	private static Image getSmallLorvodexImage() {
		final String resource = "/images/lorvodex_favicon_32x32.png";
		try (final InputStream in = ConfigUtil.loadResource(resource)) {
			return Toolkit.getDefaultToolkit().createImage(in.readAllBytes());
		} catch (final Exception e) {
			logger.log(Level.WARNING, "Failed to load lorvodex icon", e);
		}
		return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB_PRE);
	}

	/**
	 * Name of the last chosen terminal, reused only while the preserve setting is positive;
	 * cleared by clearCachedTerminalSelect, which handleException calls on every error.
	 */
	private volatile String lastSelectedTerminal;


	/**
	 * Loaded once; openClient tries the providers in the loader's iteration order.
	 */
	private final ServiceLoader<CardClientFactory> factories;

	GUIApplicationImpl() {

		// Hiding instead of disposing keeps this frame usable as the owner of later dialogs.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setIconImage(getSmallLorvodexImage());
		setSize(400, 400);
		setLocationRelativeTo(null);
		setTitle(getAppTitle());

		// Keeps the default component locale and the frame title in step with locale changes.
		LocaleProvider.addLocaleChangeListener(newLocale -> {
			JComponent.setDefaultLocale(newLocale);
			setTitle(getAppTitle());
		});

		logger.finest(() -> "Available fonts " + Arrays.toString(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));

		this.factories = ServiceLoader.load(CardClientFactory.class);
	}


	/**
	 * Returns null when the user cancels; an empty terminal list raises a message instead of
	 * showing an empty chooser.
	 */
	private CardTerminal cardTerminalDialogImpl(final List<CardTerminal> terminals) throws GUIException {
		final List<SelectionObject<CardTerminal>> options = new ArrayList<>();
		for (final CardTerminal value : terminals) {
			options.add(new SelectionObject<>(value, value.getName()));
		}

		if (options.isEmpty()) {
			throw new GUIErrorMessage(LocaleProvider.formatMessage("NO_CARD_TERMINAL_AVAILABLE"));
		}

		return collectOption(options, LocaleProvider.formatMessage("CHOOSE_CARD_READER_PROMPT"));
	}

	/**
	 * Centers a Window.
	 */
	private void center(final Window window) {
		// Passing null places the window in the center of the screen.
		window.setLocationRelativeTo(null);
	}

	/**
	 * Returns the cached terminal when it is still present, otherwise auto-selects a lone terminal
	 * or asks the user; may return null on cancel, which createSigningServiceImpl treats as a user
	 * cancel.
	 */
	private CardTerminal chooseCardTerminal() throws GUIException {
		try {
			final TerminalFactory factory = TerminalFactoryProvider.newFactory();

			if (ApplicationProperties.getInstance().getGUIPreserveTerminalSelectSec() > 0) {
				final String lastSelectedTerminal = this.lastSelectedTerminal;
				if (lastSelectedTerminal != null) {
					// getTerminal gives null when no terminal of that name exists now, so an
					// unplugged reader falls through to a fresh choice.
					final CardTerminal terminal = factory.terminals().getTerminal(lastSelectedTerminal);
					if (terminal != null) {
						logger.info("Using previously selected terminal " + terminal);
						return terminal;
					}
				}
			}

			logger.finer("Default terminal factory for the system is " + factory +
							" (loaded by " + factory.getClass().getClassLoader() + ")");

			final List<CardTerminal> terminals = factory.terminals().list();

			final CardTerminal terminal;
			if (terminals.size() == 0) {
				throw new GUIErrorMessage(LocaleProvider.formatMessage("NO_CARD_TERMINAL_AVAILABLE"));

			} else if (terminals.size() == 1 && ApplicationProperties.getInstance().isGUIAutoSelectTerminal()) {
				// Exactly one terminal and auto-select enabled: no dialog is shown.
				terminal = terminals.get(0);
			} else {
				terminal = cardTerminalDialogImpl(terminals);
			}

			logger.info("Use card terminal " + terminal);

			// A cancelled choice stores null, so the next call asks again.
			if (ApplicationProperties.getInstance().getGUIPreserveTerminalSelectSec() > 0) {
				if (terminal == null) {
					this.lastSelectedTerminal = null;
				} else {
					this.lastSelectedTerminal = terminal.getName();
				}
			}
			return terminal;
		} catch (final Exception err) {
			// Every failure, including the no-terminal message, is shown once and clears the
			// cached name.
			throw handleException(err);
		}
	}

	/**
	 * Package-private so other code can force a fresh terminal choice.
	 */
	void clearCachedTerminalSelect() {
		if (this.lastSelectedTerminal != null) {
			logger.fine("Clearing cached terminal select " + this.lastSelectedTerminal);
		}
		this.lastSelectedTerminal = null;
	}

	/**
	 * Runs on the event thread; hides and disposes every window owned by this frame, which
	 * includes the helper parents made by initDialogParent and, through dispose, the option
	 * dialogs they own.
	 */
	public void clearDialogs() {
		SwingUtilities.invokeLater(() -> {
			final Window[] windows = Window.getWindows();
			for (final Window window : windows) {
				if (window.getOwner() == this) {
					if (window.isVisible()) {
						logger.fine(() -> "Closing dialog " + window);
						window.setVisible(false);
						logger.finest("Closed");
					}

					logger.finest(() -> "Disposing window " + window);
					window.dispose();
					logger.finest("Disposed");
				}
			}
		});
	}

	/**
	 * Runs on the calling thread with no timeout; returns true only for OK, and closing the window
	 * yields a value other than OK, so it returns false.
	 */
	public boolean collectOkCancel(final String prompt, final int type) {
		final String ok = LocaleProvider.formatMessage("OK");
		final String cancel = LocaleProvider.formatMessage("CANCEL");
		final String[] options = new String[]{ok, cancel};
		final JOptionPane jp = new JOptionPane(prompt, type, JOptionPane.OK_CANCEL_OPTION, null, options, ok);
		final JDialog dialog = jp.createDialog(initDialogParent(), getAppTitle());
		// The option dialog's parent is the helper dialog, whose nearest window ancestor is this
		// frame, so the icon is set on the frame.
		final Frame frame = (Frame) SwingUtilities.getWindowAncestor(dialog.getParent());
		final ImageIcon icon = getSmallLorvodexIcon();
		if (icon != null) {
			frame.setIconImage(icon.getImage());
		}

		dialog.setResizable(true);
		dialog.setVisible(true);

		final Object value = jp.getValue();
		if (ok.equals(value)) {
			return true;
		}
		return false;
	}

	/**
	 * Empty input returns null without a dialog. Otherwise shows a chooser through
	 * showTimeoutPanel with the selection timeout in seconds, where zero or less means wait
	 * without limit; returns null on cancel or no selection and throws GUITimeoutException on
	 * timeout.
	 */
	public <T> T collectOption(final Collection<SelectionObject<T>> values, final String prompt, final int style) throws GUITimeoutException {

		final Object[] selections = values.toArray();
		if (selections.length == 0) {
			logger.warning("Collection option called with no values");
			return null;
		}

		final long timeout = ApplicationProperties.getInstance().getGUISelectionTimeout();
		final SelectionObject<T> selectionObject = showTimeoutPanel(timeout, TimeUnit.SECONDS, () -> {
			final ImageIcon icon = getSmallLorvodexIcon();

			final String ok = LocaleProvider.formatMessage("OK");
			final String cancel = LocaleProvider.formatMessage("CANCEL");
			final String[] options = new String[]{ok, cancel};
			final JOptionPane jp = new JOptionPane(prompt, style,
							JOptionPane.OK_CANCEL_OPTION, icon, options, ok);
			// Supplying selection values makes the option pane show a chooser, preselected with
			// the first entry.
			jp.setSelectionValues(selections);
			jp.setInitialSelectionValue(selections[0]);

			final JDialog dialog = jp.createDialog(initDialogParent(), getAppTitle());
			final Frame frame = (Frame) SwingUtilities.getWindowAncestor(dialog.getParent());
			if (icon != null) {
				frame.setIconImage(icon.getImage());
			}
			dialog.setResizable(true);
			dialog.setVisible(true);

			final Object value = jp.getValue();
			// Cancel or a closed window (null value) both mean no choice.
			if (!ok.equals(value)) {
				assert value == null || value.equals(cancel);
				return null;
			}

			// Assert value.equals(ok)

			final Object selection = jp.getInputValue();
			// The input value stays UNINITIALIZED_VALUE when no selection was committed.
			if (selection == JOptionPane.UNINITIALIZED_VALUE) {
				return null;
			}

			@SuppressWarnings("unchecked") final SelectionObject<T> selected = (SelectionObject<T>) selection;
			return selected;
		});

		return selectionObject == null ? null : selectionObject.value;
	}

	public <T> T collectOption(final Collection<SelectionObject<T>> values, final String prompt) throws GUIException {
		return collectOption(values, prompt, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Returns the typed PIN characters, or null on cancel; size is the number of hashes to sign
	 * and is shown in the disclaimer text, and the timeout is the input timeout in seconds.
	 */
	private char[] collectPinImpl(final SigningService.ECardAuthenticationObject key, final String signerName, final int size) throws GUITimeoutException {
		final long timeout = ApplicationProperties.getInstance().getGUIInputTimeout();
		return showTimeoutPanel(timeout, TimeUnit.SECONDS, () -> {
			final GridLayout layout = new GridLayout(3, 1);
			final JPanel panel = new JPanel(layout);

			final JLabel signerInfo = new JLabel();
			if (signerName == null) {
				signerInfo.setText(LocaleProvider.formatMessage("SIGNATURE_DISCLAIMER_NO_CALLER_INFO", size));
			} else {
				signerInfo.setText(LocaleProvider.formatMessage("SIGNATURE_DISCLAIMER", signerName, size));
			}
			panel.add(signerInfo);

			final JLabel label = new JLabel(LocaleProvider.formatMessage("ENTER_PIN_PROMPT", key.getLabel()));
			panel.add(label);

			// Field width follows the key's maximum PIN length when positive, otherwise 20
			// columns.
			int width = 20;
			if (key.getMaxLength() > 0) {
				width = key.getMaxLength();
			}
			final JPasswordField pass = new JPasswordField(width);
			panel.add(pass);


			final String ok = LocaleProvider.formatMessage("OK");
			final String cancel = LocaleProvider.formatMessage("CANCEL");
			final String[] options = new String[]{ok, cancel};
			final JOptionPane jp = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE,
							JOptionPane.OK_CANCEL_OPTION, null, options, ok);
			final JDialog dialog = jp.createDialog(initDialogParent(), getAppTitle());
			final Frame frame = (Frame) SwingUtilities.getWindowAncestor(dialog.getParent());

			frame.setIconImage(getSmallLorvodexImage());
			dialog.setResizable(true);
			dialog.setVisible(true);

			final Object option = jp.getValue();
			if (ok.equals(option)) {
				return pass.getPassword();
			}
			return null;
		});
	}

	/**
	 * Entry point for opening a card session: choose a terminal, wait until a card is inserted,
	 * then open a client.
	 */
	SigningService createSigningServiceImpl() throws GUIException {
		try {
			final CardTerminal terminal = chooseCardTerminal();
			if (terminal == null) {
				throw new GUIUserCancelException();
			}

			// Re-checks presence after each wait, so a card pulled out right after detection leads
			// to another wait.
			while (!terminal.isCardPresent()) {
				waitForCard(terminal);
			}

			// Passes a 1 second timeout to each factory's create call.
			return openClient(terminal, 1, TimeUnit.SECONDS);
		} catch (final Exception err) {
			throw handleException(err);
		}
	}

	/**
	 * Expects the PIN to be verified already; the password is passed to each sign call. Signs
	 * every hash in order, then attaches the algorithm and the certificate chain. Any exception
	 * from signing stops the run with partial results discarded, and a user cancel surfaces as
	 * GUIUserCancelException.
	 */
	private MassSigningOperationResultImpl handleMassSign(final SigningService service, final List<byte[]> hashes, final SupportedAlgorithm.DigestType algorithm, final SigningService.ECardPrivateKey key, final char[] password, final MassSignProgressCallback progressCallback) throws GUIException, CardException, PINRequiredException, CertificateException {
		try {
			final int totalWork = hashes.size();
			final CertificateFactory cf = JavaSecurityProvider.getCertificateFactory();

			final AtomicInteger counter = new AtomicInteger();
			final SigningOperationResult[] results = new SigningOperationResult[hashes.size()];

			if (progressCallback != null) {
				progressCallback.start(totalWork);
			}

			// The auth object is located once and reused for every signature.
			final SigningService.ECardAuthenticationObject auth = service.locateAuthObject(key.getAuthId());
			if (auth == null) {
				throw new GUIInternalException("Failed to locate auth object " + EIDUtils.toHexString(key.getAuthId()));
			}

			// counter is the index of the next hash; a failing sign call does not advance it, and
			// the exception leaves the loop after the transaction is ended and progress updated.
			while (counter.get() < hashes.size()) {
				if ((progressCallback != null) && progressCallback.isCancelled()) {
					throw new GUIUserCancelException();
				}
				// One transaction per signature, so the card is not held across the cancel check
				// between hashes.
				service.startTransaction();
				try {
					final byte[] hash = hashes.get(counter.get());
					final byte[] signature = service.sign(algorithm, key, auth, hash, password);
					logger.fine("Signature " + counter + " ok");
					// getAndIncrement stores at the current index, then advances; with 3 hashes
					// the results fill slots 0, 1 and 2.
					results[counter.getAndIncrement()] = new SigningOperationResultImpl(hash, signature);
				} finally {
					service.endTransaction();
					if (progressCallback != null) {
						progressCallback.update(counter.get());
					}
				}
			}

			final SigningService.ECardCertificate cert = getCertificate(service, key);
			if (cert == null) {
				throw new EIDException("Failed to locate certificate for " + key.getLabel());
			}

			final SigningService.ECardCertificate[] certificates = loadAllCertificates(service);

			final MassSigningOperationResultImpl result = new MassSigningOperationResultImpl(results);
			// Combines the key's type with the requested digest to name the algorithm used.
			result.setAlgorithm(SupportedAlgorithm.getAlgorithm(key.getKeyType(), algorithm));

            // The signing certificate goes first so the chain walk below starts from it.
            final List<X509Certificate> allCertificates = new ArrayList<>();
            final X509Certificate parsedCert = parseCert(cf, service, cert);
            allCertificates.add(parsedCert);

            // Every other certificate on the card is a possible issuer; the signing one is skipped
            // by id, and any certificate that fails to load or parse is logged and left out.
            for (final SigningService.ECardCertificate c : certificates) {
                try {
                    if (!Arrays.equals(c.getId(), cert.getId())) {
                        allCertificates.add(parseCert(cf, service, c));
                    }
                } catch (final Exception swallow) {
                    logger.log(Level.WARNING, "Error loading cert", swallow);
                }
            }

            // Walks issuers from the signing certificate by matching each issuer name to a subject
            // name. The walk stops before adding a self-signed certificate, so for leaf,
            // intermediate and self-signed root all on the card the chain is [leaf, intermediate].
            // It also stops on a missing issuer, a repeat, or the iteration cap.
            final List<X509Certificate> chain = new ArrayList<>();
            try {
                // The cap is decremented before each add, so at most 99 certificates enter the
                // chain.
                int tries = 100;
                X509Certificate current = parsedCert;
                while (current != null
                        && (current.getIssuerX500Principal() != null)
                        && (current.getSubjectX500Principal() != null)
                        && !current.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                    if (chain.contains(current)) {
                        logger.warning("Cyclic certificate chain detected");
                        break;
                    }

                    if (--tries <= 0) {
                        logger.warning("Max iteration count exceeded");
                        break;
                    }

                    chain.add(current);

                    // Takes the first certificate whose subject matches; later matches are not
                    // considered.
                    boolean found = false;
                    for (final X509Certificate c : allCertificates) {
                        if (current.getIssuerX500Principal().equals(c.getSubjectX500Principal())) {
                            current = c;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        logger.warning("Failed to find issuer " + current.getIssuerX500Principal());
                        break;
                    }
                }
            } catch (final Exception err) {
                logger.log(Level.WARNING, "Error retrieving certificates", err);
            }

            // A failure during the walk keeps whatever chain was built so far.
            result.setCertificates(chain);

			return result;
		} finally {
			// Closes the progress dialog on success, cancel and error alike.
			if (progressCallback != null) {
				progressCallback.finished();
			}
		}
	}

	/**
	 * Wraps the lookup in its own transaction and routes failures through handleException.
	 */
	public SigningService.ECardCertificate getCertificate(final SigningService service, final SigningService.ECardPrivateKey key) throws GUIException {
		try {
			service.startTransaction();
			try {
				return service.getCertificate(key);
			} finally {
				service.endTransaction();
			}
		} catch (final Exception err) {
			throw handleException(err);
		}
	}


	/**
	 * Returns an exception for the caller to throw, after clearing the cached terminal and, unless
	 * the GUIException opts out, showing a message. Callers use it as throw handleException(err);
	 * the PIN loop in signImpl calls it without throwing just to show the message.
	 */
	public GUIException handleException(final Exception err) {
		clearCachedTerminalSelect();
		// A GUIException that opts out of a message is returned as is; otherwise it is marked
		// shown because the dialog below displays it.
		if (err instanceof final GUIException guiException) {
            if (!guiException.showGuiMessage()) {
                //We shouldn't show a GUIMessage about this anyhow
                logger.fine(() -> "Suppressed GUI message " + err);
                return guiException;
            }

            //Mark as shown, the message is displayed below
            guiException.setMessageShown();
        }

		logger.log(Level.WARNING, "Unhandled exception", err);

		//This methods purpose is to catch other errors than GUI errors and show a message related to them in the GUI level
		String msg = null;
		// When stack dumps are enabled, the full trace replaces the localized message.
		if (ApplicationProperties.getInstance().isGUIDumpStackTrace()) {
			try (final StringWriter s = new StringWriter()) {
				try (final PrintWriter p = new PrintWriter(s)) {
					err.printStackTrace(p);
					msg = s.toString();
				}
			} catch (final IOException e) {
				logger.log(Level.FINE, "Error creating stack trace", e);
			}
		}

		if (msg == null) {
			if (err instanceof GUIException) {
				msg = err.getLocalizedMessage();
			} else {
				// Non-GUI errors get the message text of a GUIInternalException wrapping them.
				msg = new GUIInternalException(err).getLocalizedMessage();
			}
		}


		if (msg != null) {
			//Because a failure occurred, we are always showing the error dialog.
			//If timeout was set to 0, it instead blocks until dialog close.
			if (ApplicationProperties.getInstance().getGUIMessageTimeout() > 0) {
				// With a positive message timeout the caller stops waiting after that many
				// seconds, but the dialog itself stays open until the user closes it.
				final String message = msg;
				try {
					showTimeoutPanel(ApplicationProperties.getInstance().getGUIMessageTimeout(), TimeUnit.SECONDS, () -> {
						showMessageDialog(message, JOptionPane.ERROR_MESSAGE);
						return true; //If user closed dialog in time, return non-null
					});
				} catch (final GUITimeoutException e) {
					//Dialog was not closed in time
				}
			} else {
				// With no timeout configured the call blocks until the dialog is closed.
				showErrorDialog(msg, true);
			}
		}

		// GUI exceptions go back unchanged; anything else is wrapped and marked shown so it is not
		// displayed twice.
		if (err instanceof GUIException) {
			return (GUIException) err;
		}

		final GUIInternalException r = new GUIInternalException(err);
		r.setMessageShown(); //The GUI message is shown above
		return r;
	}

	public List<SupportedAlgorithm> listSupportedAlgorithms(final SigningService service) throws GUIException {
		try {
			return service.getSupportedAlgorithms();
		} catch (final Exception err) {
			throw handleException(err);
		}
	}


	/**
	 * Each call creates a new invisible, always-on-top dialog owned by this frame to parent a
	 * prompt, keeping prompts in front; clearDialogs disposes these helpers.
	 */
	protected JDialog initDialogParent() {
		final JDialog dialog = new JDialog(this, getAppTitle());
		dialog.setAlwaysOnTop(true);
		dialog.setAutoRequestFocus(true);
		return dialog;
	}

	/**
	 * The first factory that does not throw CardNotSupported wins; any other exception from a
	 * factory propagates at once without trying the rest.
	 */
	private SigningService openClient(final CardTerminal terminal, final int timeout, final TimeUnit unit) throws CardException, GUIException {

		Iterator<CardClientFactory> iterator = this.factories.iterator();
		if (!iterator.hasNext()) {
			throw new GUIInternalException("No card client provider available");
		}

		while (iterator.hasNext()) {
			CardClientFactory factory = iterator.next();
			try {
				final SigningService client = factory.create(terminal, timeout, unit);
				logger.fine("Chose provider " + factory);
				return client;
			} catch (final CardClientFactory.CardNotSupported ignore) {
				logger.finest(() -> "Ignored provider " + factory.getClass().getName());
			}
		}
		throw new GUIInternalException("No configured provider could support the provided card");
	}

	/**
	 * Discovers certificates inside its own transaction; failures go through handleException.
	 */
	public ECardCertificate[] loadAllCertificates(final SigningService service) throws GUIException {
		try {
			service.startTransaction();
			try {
				return service.discoverCertificates();
			} finally {
				service.endTransaction();
			}
		} catch (final Exception err) {
			throw handleException(err);
		}
	}

	/**
	 * The cast assumes the factory produces X.509 certificates.
	 */
	private X509Certificate parseCert(final CertificateFactory cf, final byte[] data) throws CertificateException {
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(data));
	}

	/**
	 * Public variant that obtains the factory itself and reports parse errors as an EIDException
	 * naming the certificate label.
	 */
	public X509Certificate parseCert(final SigningService service, final SigningService.ECardCertificate cert) throws GUIException {
		try {
			final CertificateFactory cf = JavaSecurityProvider.getCertificateFactory();
			try {
				return parseCert(cf, service, cert);
			} catch (final CertificateException err) {
				throw handleException(new EIDException("Failed to parse card certificate " + cert.getLabel(), err));
			}
		} catch (final CardException e) {
			throw handleException(e);
		}
	}

	/**
	 * Loads the certificate bytes from the card inside a transaction, then parses them.
	 */
	private X509Certificate parseCert(final CertificateFactory cf, final SigningService service, final SigningService.ECardCertificate cert) throws CertificateException, CardException {
		service.startTransaction();
		if (cert == null) {
			throw new EIDException("Invalid certificate (null)");

		}
		try {
			final byte[] data = service.loadCertificate(cert);
			return parseCert(cf, data);
		} finally {
			service.endTransaction();
		}
	}

	/**
	 * Moves keys of the configured preferred type to the front; with no preference the order is
	 * untouched. List.sort is stable, so for [ECDSA a, RSA b, ECDSA c] and preferred RSA the
	 * result is [b, a, c].
	 */
	private void prioritizePrivateKeys(final List<SigningService.ECardPrivateKey> keys) {
		final SupportedAlgorithm.KeyType preferred = ApplicationProperties.getInstance().getGUIPreferredKeyType();
		if (preferred == null) {
			return;
		}

		keys.sort((k1, k2) -> {
			SupportedAlgorithm.KeyType t1 = k1.getKeyType();
			SupportedAlgorithm.KeyType t2 = k2.getKeyType();

			// false sorts before true, so keys of the preferred type come first.
			return Boolean.compare(t1 != preferred, t2 != preferred);
		});
	}

	/**
	 * Null entries are skipped; if none remain, a no-key message is raised instead of an empty
	 * chooser.
	 */
	private SigningService.ECardPrivateKey privateKeyDialogImpl(final String cardName, final List<SigningService.ECardPrivateKey> valid) throws GUIException {
		final List<SelectionObject<SigningService.ECardPrivateKey>> values = new ArrayList<>();

		for (final SigningService.ECardPrivateKey value : valid) {
			if (value == null) {
				continue;
			}

			values.add(new SelectionObject<>(value, value.getLabel()));
		}

		if (values.isEmpty()) {
			throw new GUIErrorMessage(LocaleProvider.formatMessage("NO_PRIVATE_KEY_IN_CARD_AVAILABLE", cardName));
		}

		return collectOption(values, LocaleProvider.formatMessage("CHOOSE_PRIVATE_KEY_PROMPT", cardName));
	}

	/**
	 * Filters the card's keys by usage and by whether the service supports the digest for that key
	 * type. It picks the single match when auto-select is on, otherwise asks the user with
	 * preferred key types first. A cancelled choice becomes GUIUserCancelException.
	 */
	SigningService.ECardPrivateKey selectPrivateKeyImpl(final SigningService service, final ASNParseUtils.KeyUsageFlags[] usage, final SupportedAlgorithm.DigestType algorithm) throws GUIException {
		try {
			// The card label may be null when the service has no CIA info.
			final String cardName = service.getCIAInfo() == null ? null : service.getCIAInfo().getLabel();
			final List<SigningService.ECardPrivateKey> valid = new ArrayList<>();

			service.startTransaction();
			final SigningService.ECardPrivateKey[] keys;
			try {
				keys = service.getPrivateKeys(usage);
				for (final SigningService.ECardPrivateKey key : keys) {
					// Only RSA and ECDSA keys are recognised; others are logged and left out.
					if (key instanceof SigningService.ECardRSAPrivateKey) {
						if (service.isSupported(SupportedAlgorithm.KeyType.RSA, algorithm)) {
							valid.add(key);
						}
					} else if (key instanceof SigningService.ECardECDSAPrivateKey) {
						if (service.isSupported(SupportedAlgorithm.KeyType.ECDSA, algorithm)) {
							valid.add(key);
						}
					} else {
						logger.warning(() -> "Unknown key implementation " + key);
					}
				}
			} finally {
				service.endTransaction();
			}

			// Distinguishes a card with no matching keys at all from one whose keys don't support
			// the requested digest.
			if (valid.isEmpty()) {
				if (keys.length == 0) {
					throw new GUIErrorMessage(LocaleProvider.formatMessage("NO_PRIVATE_KEY_IN_CARD_AVAILABLE", cardName));
				} else {
					throw new GUIErrorMessage(LocaleProvider.formatMessage("NO_PRIVATE_KEY_FOR_ALGORITHM_AVAILABLE", cardName, algorithm.name()));
				}
			}

			// Auto-selection happens before sorting, since order does not matter for a single key.
			if (valid.size() == 1 && ApplicationProperties.getInstance().isGUIAutoSelectPrivateKey()) {
				return valid.get(0);
			}

			prioritizePrivateKeys(valid);

			final SigningService.ECardPrivateKey key = privateKeyDialogImpl(service.getCIAInfo() == null ? null : service.getCIAInfo().getLabel(), valid);
			if (key == null) {
				throw new GUIUserCancelException();
			}

			logger.info("Private key " + key + " selected");

			return key;
		} catch (final Exception err) {
			throw handleException(err);
		}
	}

	@Override
	public void setLocale(Locale locale) {
		// A null locale first resets the provider, then adopts the locale of the bundle it falls
		// back to.
		if (locale == null) {
			LocaleProvider.setCurrentLocale(null);
			ResourceBundle bundle = LocaleProvider.getCurrentLocale();
			locale = bundle == null ? null : bundle.getLocale();
		}
		LocaleProvider.setCurrentLocale(locale);
		// The frame itself falls back to the JVM default when no locale could be determined.
		super.setLocale(locale == null ? Locale.getDefault() : locale);
	}

	/**
	 * Blocking mode waits for the dialog with no effective limit and ignores any timeout or
	 * interrupt.
	 */
	public void showErrorDialog(final String msg, final boolean blocking) {
		assert msg != null;
		if (blocking) {
			try {
				showTimeoutPanel(Long.MAX_VALUE, TimeUnit.NANOSECONDS, () -> {
					showMessageDialog(msg, JOptionPane.ERROR_MESSAGE);
					return true;
				});
			} catch (final GUIException e) {
			}
		} else {
			// Non-blocking mode only queues the dialog on the event thread and returns at once.
			SwingUtilities.invokeLater(() -> showMessageDialog(msg, JOptionPane.ERROR_MESSAGE));
		}
	}

	/**
	 * Shows an OK-only dialog and blocks until it closes; the callers here run it on the event
	 * thread.
	 */
	public void showMessageDialog(final String msg, final int style) {
		final ImageIcon icon = getSmallLorvodexIcon();
		final String ok = LocaleProvider.formatMessage("OK");
		final String[] options = new String[]{ok};
		final JOptionPane jp = new JOptionPane(msg, style, JOptionPane.OK_CANCEL_OPTION, icon, options, ok);

		final JDialog dialog = jp.createDialog(initDialogParent(), getAppTitle());
		final Frame frame = (Frame) SwingUtilities.getWindowAncestor(dialog.getParent());
		if (icon != null) {
			frame.setIconImage(icon.getImage());
		}

		dialog.setResizable(true);
		dialog.setVisible(true);

		jp.getValue(); //Ignore value
	}

	/**
	 * Runs the callback on the event thread and blocks the calling thread for its result. The
	 * caller must not be the event thread itself, since the posted task could not run while poll
	 * blocks. Returns the value, null for a null or failed callback, and throws
	 * GUITimeoutException on timeout or interrupt.
	 */
	public <T> T showTimeoutPanel(final long timeout, final TimeUnit unit, final PanelCallback<T> callback) throws GUITimeoutException {
		// Zero or less means no limit, so 0 seconds becomes a wait of Long.MAX_VALUE seconds.
		final long realTimeoutTime = (timeout <= 0 ? Long.MAX_VALUE : timeout);

		// Capacity one is enough because the task offers exactly once.
		final BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
		final Thread waiter = Thread.currentThread();
		SwingUtilities.invokeLater(() -> {
			Object value = NULL_VALUE_SAFE_GUARD;
			try {
				value = callback.collectValue();
			} catch (final Exception err) {
				logger.log(Level.WARNING, "Error in callback", err);
			}

			if (value == null) {
				value = NULL_VALUE_SAFE_GUARD;
			}

			// If the offer fails, interrupting the waiter ends its poll, which becomes a timeout.
			if (!result.offer(value)) {
				logger.warning("Result queue is full?");
				waiter.interrupt();
			}
		});

		try {
			// On timeout the dialog is left open; its task later offers into a queue no one reads.
			final Object value = result.poll(realTimeoutTime, unit);
			if (value == null) {
				logger.warning("Timeout, while waiting for user choice");
				throw new GUITimeoutException();
			}

			if (value == NULL_VALUE_SAFE_GUARD) {
				logger.fine("Null return from callback");
				return null;
			}

			//noinspection unchecked
			return (T) value;
		} catch (final InterruptedException err) {
			// An interrupt is reported to the caller the same way as a timeout.
			logger.info("Interrupted while waiting");
			throw new GUITimeoutException();
		}
	}

	/**
	 * Verifies the PIN first, prompting until it is accepted, locked, or the prompt is cancelled,
	 * then signs all hashes with it. The local PIN copy is wiped in finally whatever the outcome.
	 */
	public MassSigningOperationResult signImpl(final SigningService service, final List<byte[]> hashes, final DigestType algorithm, final ECardPrivateKey key, final String signerName) throws GUIException {
		if (hashes.size() == 0) {
			throw handleException(new EIDException("INTERNAL ERROR, no hashes present"));
		}

		logger.info("Using algorithm " + algorithm);
		char[] password = null;
		try {
			service.startTransaction();

			final SigningService.ECardAuthenticationObject auth;
			try {
				auth = service.locateAuthObject(key.getAuthId());
				if (auth == null) {
					throw new EIDException("Failed to locate auth object for " + key.getLabel());
				}

				// PINRequiredException is expected here; the PIN is collected below in every case.
				try {
                    service.checkSecurityRequirement(auth);
                } catch (final PINRequiredException ignore) {
                    //The PIN is collected below
                }
			} finally {
				service.endTransaction();
			}

			while (true) {
				// The disclaimer shows how many hashes will be signed.
				final char[] tmp = collectPinImpl(auth, signerName, hashes.size());
				if (tmp == null) {
					throw new GUIUserCancelException();
				}

				// Keeps a private copy and zeroes the array returned by the dialog; the copy is
				// wiped in the finally block.
				password = Arrays.copyOf(tmp, tmp.length);
				Arrays.fill(tmp, '\0');

				try {
					service.startTransaction();
					try {
						service.satisfySecurityRequirement(password, auth);
						logger.info("PIN accepted");
					} finally {
						service.endTransaction();
					}
					break;
				} catch (final BadPINException e) {
					// A wrong PIN only shows the error, and the loop prompts again; it also clears
					// the cached terminal.
					handleException(e);
				} catch (final PINLockedException e) {
					// A locked PIN ends the operation.
					throw handleException(e);
				} catch (final CardException err) {
					logger.log(Level.WARNING, "Error during PIN collection", err);
					throw handleException(err);
				}
			}


			// A null callback means no progress dialog and no way to cancel mid-run.
			MassSignProgressCallback callback = null;
			if (ApplicationProperties.getInstance().isGUIProgressBarEnabled()) {
				callback = new MassSignProgressCallbackImpl();
			}

			final MassSigningOperationResult result = handleMassSign(service, hashes, algorithm, key, password, callback);

			final long timeout = ApplicationProperties.getInstance().getGUIMessageTimeout();

			try {
				// The optional success prompt uses the message timeout; a timeout or any error
				// there does not change the returned result.
				if (ApplicationProperties.getInstance().isGUISuccessConfirmPrompt()) {
					showTimeoutPanel(timeout, TimeUnit.SECONDS, () -> {
						showMessageDialog(LocaleProvider.formatMessage("SIGNATURE_COMPLETE", result.getResults().length), JOptionPane.INFORMATION_MESSAGE);
						return null;
					});
				}
			} catch (final GUITimeoutException ignored) {
				//Timed out
			} catch (final Exception err) {
				logger.log(Level.FINE, "Unexpected error, while showing a window message", err);
			}
			return result;

		} catch (final Exception err) {
			throw handleException(err);
		} finally {
			if (password != null) {
				Arrays.fill(password, '\0');
			}
		}
	}

	/**
	 * Shows a modal wait dialog and polls the terminal every 100 ms until a card appears. The user
	 * cancelling the dialog raises GUIUserCancelException, and passing the selection timeout
	 * raises GUITimeoutException. The dialog is closed on every exit.
	 */
	void waitForCard(final CardTerminal terminal) throws GUIException, CardException {
		final AtomicBoolean cancelled = new AtomicBoolean(false);

		// One-element array so the posted task can publish the dialog to the finally block; both
		// run on the event thread in posting order, so the closing task sees it.
		final JDialog[] dialogContainer = new JDialog[1];

		SwingUtilities.invokeLater(() -> {
			final Object[] options = {LocaleProvider.formatMessage("CANCEL")};
			final JOptionPane optionPane = new JOptionPane(LocaleProvider.formatMessage("WAIT_FOR_CARD_PROMPT", terminal.getName()),
							JOptionPane.INFORMATION_MESSAGE,
							JOptionPane.DEFAULT_OPTION,
							getSmallLorvodexIcon(),
							options,
							options[0]);
			final JDialog dialog = dialogContainer[0] = optionPane.createDialog(initDialogParent(), getAppTitle());
			dialog.setResizable(false);
			dialog.setModal(true);
			dialog.setIconImage(getSmallLorvodexImage());
			dialog.setAutoRequestFocus(true);
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					if (!cancelled.get()) {
						logger.info("Dialog window closed, interrupting main thread");
					}
					cancelled.set(true);
				}

				@Override
				public void windowClosed(WindowEvent e) {
					if (!cancelled.get()) {
						logger.info("Dialog window closed, interrupting main thread");
					}
					cancelled.set(true);
				}
			});

			dialog.pack();

			// Keeps the dialog title current while it is shown; removed once the dialog closes.
			final LocaleChangeListener listener = newLocale -> dialog.setTitle(getAppTitle());
			LocaleProvider.addLocaleChangeListener(listener);
			try {
				center(dialog);
				logger.finer("Waiting for user input");
				// Blocks this event-thread task until the dialog closes; afterwards cancelled is
				// set even when the finally block below closed it, by which time polling has
				// already stopped.
				dialog.setVisible(true);
				dialog.toFront();
				dialog.dispose();
				if (!cancelled.get()) {
					logger.finer("Cancelled due to user input");
				}
				cancelled.set(true);
            } finally {
			    LocaleProvider.removeLocaleChangeListener(listener);
            }
		});

		logger.info("Waiting for card");
		try {
			final long timeout = ApplicationProperties.getInstance().getGUISelectionTimeout();
			// Zero or less disables the deadline; a 30 second timeout gives now plus 30000 ms.
			final long endTime = timeout <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeout);

			//Scanning for it
			while (!terminal.waitForCardPresent(100)) {
				// Checked once per 100 ms wait, so a cancel is noticed within about that time.
				if (cancelled.get()) {
					logger.warning("User closed wait dialog, aborting");
					throw new GUIUserCancelException();
				}

				if (System.currentTimeMillis() > endTime) {
					logger.warning("Timeout while waiting for card");
					throw new GUITimeoutException();
				}
				logger.finest("Keep waiting for card");
			}

			logger.info(() -> "Card found in " + terminal);
		} finally {
			// Posted rather than run directly because the dialog belongs to the event thread; the
			// dialog may not exist yet if the showing task hasn't run.
			SwingUtilities.invokeLater(() -> {
				if (dialogContainer[0] != null) {
					dialogContainer[0].setVisible(false);
					dialogContainer[0].dispose();
				}
			});
		}
	}
}
