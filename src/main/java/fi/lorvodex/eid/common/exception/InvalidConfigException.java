package fi.lorvodex.eid.common.exception;

/**
 * Configuration could not be loaded or is not usable.
 */
public class InvalidConfigException extends Exception {
	private static final long serialVersionUID = 6310928542281361470L;

	public InvalidConfigException(String message) {
		super(message);
	}

	public InvalidConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
