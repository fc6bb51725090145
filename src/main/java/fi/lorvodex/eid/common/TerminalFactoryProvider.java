/*
 * Chooses the PC/SC implementation that smart card terminal factories come from. At class load it
 * registers the JNA-based Smartcardio provider when it is available and records its name,
 * otherwise SunPCSC; newFactory tries that provider, then the default type, then the platform
 * default.
 */
package fi.lorvodex.eid.common;

import java.security.Security;
import java.util.logging.Logger;

import javax.smartcardio.TerminalFactory;

import jnasmartcardio.Smartcardio;

public class TerminalFactoryProvider {

	public static final String PROVIDER_NAME;
	
	private static final Logger logger = Logger.getLogger(TerminalFactoryProvider.class.getName());

	static {
		String provider = "SunPCSC";
		{
			try {
				// If the class is absent, the exception leaves the provider as SunPCSC.
				Class.forName("jnasmartcardio.Smartcardio");
				Security.addProvider(new Smartcardio());
				provider = "JNA2PCSC";
			} catch (Exception ignore) {
			}
		}

		logger.fine("Using smartcard.io provider " + provider);
		PROVIDER_NAME = provider;
	}

	public static TerminalFactory newFactory() {
		try {
			return TerminalFactory.getInstance("PC/SC", null, PROVIDER_NAME);
		} catch (Exception ignore) {
		}

		try {
			return TerminalFactory.getInstance(TerminalFactory.getDefaultType(), null);
		} catch (Exception ignore) {
		}

		// Last resort; reached only when both lookups above threw.
		return TerminalFactory.getDefault();
	}

}
