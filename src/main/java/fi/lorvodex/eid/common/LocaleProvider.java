/*
 * Translates GUI message keys through one process-wide resource bundle and tells registered
 * listeners when that bundle changes. Every lookup goes through getCurrentLocale, which loads the
 * default bundle on first use; setCurrentLocale picks a bundle for a requested locale, falls back
 * to the default bundle or keeps the current one, and hands the winner to setLocaleImpl, which
 * swaps it in and notifies listeners. For a non-null key, lookup and format failures are logged
 * and the key or unformatted text is returned instead of an exception, so callers still get a
 * displayable string.
 */
package fi.lorvodex.eid.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocaleProvider {

	private static final Logger logger = Logger.getLogger(LocaleProvider.class.getName());

	private static final String BUNDLE_NAME = "fi.lorvodex.eid.gui.locale.GUILocale";

	/**
	 * Listeners are notified in registration order by setLocaleImpl, and addLocaleChangeListener
	 * rejects duplicates by equals.
	 */
	private static final Vector<LocaleChangeListener> listeners = new Vector<>();

	/**
	 * Null until the first bundle loads successfully; only setLocaleImpl assigns it, and never
	 * back to null.
	 */
	private static volatile ResourceBundle currentLocale;

	public static void addLocaleChangeListener(LocaleChangeListener listener) {
		// A null listener passes the contains check but is then rejected by requireNonNull.
		if (!listeners.contains(listener))
			listeners.add(Objects.requireNonNull(listener));
	}

	public static String formatMessage(String key) {
		if (key == null)
			throw new NullPointerException();

		ResourceBundle bundle = null;
		// Null here means no bundle could be loaded at all, so the key itself becomes the
		// displayed text.
		try {
			bundle = getCurrentLocale();
		} catch (Exception ignore) {
		}
		if (bundle == null) {
			logger.warning("Failed to load locale");
			return key;
		}
		try {
			// getString throws MissingResourceException for an absent key rather than returning
			// null, and that is handled below.
			String result = bundle.getString(key);
			if (result == null)
				return key;

			logger.finest(() -> "Translate " + key + "=" + result);
			return result;
		} catch (MissingResourceException e) {
			logger.log(Level.WARNING, "No key found for " + key, e);
			return key;
		}
	}

	/**
	 * Example: if the key maps to "Found {0} cards" and args is {3}, the result is "Found 3
	 * cards".
	 */
	public static String formatMessage(String key, Object... args) {
		if (key == null)
			throw new NullPointerException();

		ResourceBundle bundle = null;
		try {
			bundle = getCurrentLocale();
		} catch (Exception ignore) {
		}
		if (bundle == null) {
			logger.warning("Failed to load locale");
			return key;
		}

		try {
			// Holds the translated pattern, or the key itself when there is no translation,
			// because the one-argument overload handles that case itself.
			String raw = formatMessage(key);
			try {
				// Uses the bundle's locale so that numbers and dates follow the chosen language; a
				// malformed pattern, such as an unbalanced brace, throws and the raw text is
				// returned.
				MessageFormat format = new MessageFormat(raw, bundle.getLocale());
				String result = format.format(args);

				logger.finest(() -> raw + "->" + result);
				return result;
			} catch (Exception err) {
				logger.log(Level.WARNING, "Failed to format key " + key, err);
				return raw;
			}
		} catch (MissingResourceException e) {
			logger.log(Level.WARNING, "No key found for " + key, e);
			return key;
		}
	}

	/**
	 * Loads the default bundle lazily through setCurrentLocale(null); if that throws
	 * IllegalStateException, the exception is swallowed and null is returned.
	 */
	public static synchronized ResourceBundle getCurrentLocale() {
		if (currentLocale == null) {
			logger.warning("Gui window has not been initialized");
			try {
				setCurrentLocale(null);
				assert currentLocale != null;
			} catch (Exception ignore) {
			}
		}
		return currentLocale;
	}

	/**
	 * A null locale means keep the current bundle or load the default one. If a requested locale
	 * fails to load while a bundle is set, the previous bundle stays; with none set, the default
	 * is tried, and if that fails too an IllegalStateException carries both errors.
	 */
	public static synchronized void setCurrentLocale(Locale locale) {
		if (locale == null) {
			if (currentLocale != null) {
				logger.info("Using previous locale of " + currentLocale.getLocale());
				return;
			}

			try {
				ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
				logger.finest(()->"Found " + bundle);
				setLocaleImpl(bundle);
				return;
			} catch (Exception err) {
				logger.log(Level.SEVERE, "Failed to load default bundle", err);
				// Retries below with an explicit Locale.getDefault() after the lookup without a
				// locale failed.
				locale = Locale.getDefault();
			}
		}

		try {
			ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
			logger.finest(()->"Found " + bundle);
			setLocaleImpl(bundle);
		} catch (Exception err) {
			logger.log(Level.WARNING, "Failed to load bundle " + locale, err);

			try {
				if (currentLocale == null) {
					ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
					logger.finest(()->"Found " + bundle);

					setLocaleImpl(bundle);
				} else {
					logger.info("Using previous locale of " + currentLocale.getLocale());
				}
			} catch (Exception err1) {
				logger.log(Level.SEVERE, "Failed to load default bundle", err1);
				if (currentLocale == null) {
					err1.addSuppressed(err);
					throw new IllegalStateException("Unable to load any locale bundle", err1);
				}
			}
		}
	}

	public static void removeLocaleChangeListener(LocaleChangeListener listener) {
		// Removes every equal copy, not only the first; a null listener throws.
		while (listeners.remove(Objects.requireNonNull(listener))) {
		}
	}

	private static synchronized void setLocaleImpl(ResourceBundle newLocale) {
		ResourceBundle oldValue = currentLocale;

		// The identity check means reselecting the locale of the current bundle, which
		// ResourceBundle's cache normally returns as the same instance, fires no event.
		if (newLocale != null && newLocale != oldValue) {
			logger.info(
					() -> "Set locale " + newLocale.getLocale() + " (previous " + (oldValue == null ? null : oldValue.getLocale()) + ")");
			currentLocale = newLocale;
			for (LocaleChangeListener listener : listeners) {
				listener.onChange(newLocale.getLocale());
			}
		}
	}

	@FunctionalInterface
	public interface LocaleChangeListener {
		/**
		 * Called with the new bundle's locale on the thread that changed it, while the class lock
		 * is held.
		 */
		void onChange(Locale locale);
	}
}
