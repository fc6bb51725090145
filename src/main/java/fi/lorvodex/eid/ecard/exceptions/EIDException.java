/*
 * Checked card-layer exception, a CardException subtype whose constructors pass a message, a cause
 * or both straight to the superclass.
 */
package fi.lorvodex.eid.ecard.exceptions;

import javax.smartcardio.CardException;

/**
 * EIDClient specific {@link javax.smartcardio.CardException}.
 */
public class EIDException extends CardException {
    private static final long serialVersionUID = 1027870827774821578L;

    public EIDException(String message) {
        super(message);
    }

    public EIDException(Throwable cause) {
        super(cause);
    }

    public EIDException(String message, Throwable cause) {
        super(message, cause);
    }
}
