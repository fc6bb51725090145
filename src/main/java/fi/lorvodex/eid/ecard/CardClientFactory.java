package fi.lorvodex.eid.ecard;

import fi.lorvodex.eid.common.config.ApplicationProperties;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Utility class to create connections to the card systems
 */
public abstract class CardClientFactory {
	private static final Logger logger = Logger.getLogger(CardClientFactory.class.getName());

	private static final int CONNECT_TRY_COUNT = 3;

	private static Card tryConnect(CardTerminal ct, String protocol) throws CardException {
		for (var i = 0; i < CONNECT_TRY_COUNT-1; ++i) {
			try {
				return ct.connect(protocol);
			}
			catch(CardException e) {
				logger.log(Level.FINE, "Warn, ignored connect error", e);
			}
		}
		// Last try!
		return ct.connect(protocol);
	}

	/**
	 * @param ct {@code CardTerminal} the CardTerminal to use
	 * @return {@code SigningService} The signing service ready for use.
	 * 
	 * @throws {@code CardException} Low level error in connecting to the terminal + card system, afterwards the terminal seems useless
	 * @throws {@code CardNotSupported} The card connected does not seem to be usable by this client, and could not be adapted to it. THE CONNECTION HAS BEEN CLOSED by the time this is thrown.
	 */
	public SigningService create(CardTerminal ct) throws CardException, CardNotSupported {
		return create(ct, Integer.MAX_VALUE, TimeUnit.SECONDS);
	}

	/**
	 * @param ct {@code CardTerminal} the CardTerminal to use
	 * @return {@code SigningService} The signing service ready for use.
	 * 
	 * @throws {@code CardException} Low level error in connecting to the terminal + card system, afterwards the terminal seems useless
	 * @throws {@code CardNotSupported} The card connected does not seem to be usable by this client, and could not be adapted to it. THE CONNECTION HAS BEEN CLOSED by the time this is thrown.
	 */
	public SigningService create(CardTerminal ct, long time, TimeUnit timeUnit) throws CardException, CardNotSupported {
		logger.info("Waiting for card on terminal " + ct);
		ct.waitForCardPresent(timeUnit.toMillis(time));

		String protocol = ApplicationProperties.getInstance().getCardProtocol();
		// Ensure the configured protocol is ok
		switch((protocol == null) ? "" : protocol.trim().toUpperCase()) {
			case "T=0":
			case "T=1":
			case "T=CL":
			case "*":
				protocol = protocol.trim().toUpperCase();
				break;

			default:
				logger.warning("Invalid configured protocol " + protocol);
				protocol = "*";
				break;
		}

		Card card = null;
		try {
		  if("*".equals(protocol)) {
				try {
					// Connect to T=0 if supported
					card = tryConnect(ct, "T=0");
				}
				catch(CardException e) {
					// Fall back to *
					logger.info("T=0 rejected, falling back to *");
					try {
						card = tryConnect(ct, "T=1");
					}
					catch(CardException ex) {
						card = tryConnect(ct, "*");
					}
				}
		  }
			else {
				// Forced protocol
				logger.info("Forced protocol " + protocol);
				card = tryConnect(ct, protocol.trim().toUpperCase());
		  }

			SigningService ret = newSigningService(card);
			logger.info("Connected to card " + card + " with " + ret);
			return ret;
		}
		catch(Exception err) {
			// Close card first, if there is one
			try {
				if(null != card) {
					card.disconnect(false);
				}
			}
			catch(Exception supr) {
				err.addSuppressed(supr);
			}
			throw err;
		}
	}

	protected abstract SigningService newSigningService(Card card) throws CardException, CardNotSupported;


	/**
	 * Exception thrown to indicate the card is likely not usable completely.
	 */
	public static class CardNotSupported extends Exception {
		public CardNotSupported() {
		}

		public CardNotSupported(String message) {
			super(message);
		}
	}

}
