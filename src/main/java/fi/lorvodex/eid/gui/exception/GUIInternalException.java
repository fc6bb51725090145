/*
 * Wraps any throwable as a GUI exception and, while being constructed, derives a user-facing
 * description from the cause. For smart card failures it prefers the message of an underlying
 * PC/SC exception or, under the JNA provider, text built from a status word or PC/SC error code.
 * Otherwise it uses the message of GUI, EID or I/O causes. getLocalizedMessage formats that
 * description into a generic error text.
 */
package fi.lorvodex.eid.gui.exception;

import fi.lorvodex.eid.common.LocaleProvider;
import fi.lorvodex.eid.common.TerminalFactoryProvider;
import fi.lorvodex.eid.common.exception.GUIException;
import fi.lorvodex.eid.ecard.EIDUtils;
import fi.lorvodex.eid.ecard.exceptions.EIDException;

import java.io.IOException;

import javax.smartcardio.CardException;

import jnasmartcardio.Smartcardio;

/**
 * An internal general-purpose exception. May be used to wrap any exception type.
 */
public class GUIInternalException extends GUIException {

    /**
     * Default serial version UID
     */
    private static final long serialVersionUID = 8862004968760493589L;
    
    /**
     * Description of what went wrong
     */
    private final String description;

    public GUIInternalException(String message, Throwable cause) {
        super(message, cause);
        // The description is computed once, here, so later message lookups never re-inspect the
        // cause.
        this.description = toString(cause);
    }

    public GUIInternalException(String message) {
        super(message);
        // An empty description makes getLocalizedMessage fall back to the no-argument error text.
        this.description = "";
    }
    
    public GUIInternalException(Throwable cause) {
        super(cause);
        this.description = toString(cause);
    }
    
    private static String doJNAMessageExtract(Throwable t) {
        // Returns null whenever the provider name differs or the type is neither JNA exception,
        // letting callers try the next candidate.
        if ("JNA2PCSC".equals(TerminalFactoryProvider.PROVIDER_NAME)) {
            if (t instanceof Smartcardio.JnaCardException) {
                int sw = ((Smartcardio.JnaCardException) t).sw;
                return EIDUtils.toDebugMessage(sw);
            } else if (t instanceof Smartcardio.JnaPCSCException) {
                long code = ((Smartcardio.JnaPCSCException) t).code;
                return EIDUtils.pcscError(code);
            }
        }
        return null;
    }
    
    // Special handling to unwrap smart card exceptions of particular subsystems.
    private static String toString(Throwable cause) {
        if (cause == null)
            return "";
        if (cause instanceof CardException) {
            Throwable t = cause.getCause();
            // The class is matched by name, so no compile-time reference to that internal class is
            // needed.
            if (t != null && t.getMessage() != null && "sun.security.smartcardio.PCSCException".equals(t.getClass().getName())) {
                return t.getMessage();
            }
            try {
                // If the library is absent this throws, and the catch below falls through to the
                // generic cases.
                Class.forName("jnasmartcardio.Smartcardio"); // Hidden dependency
                String msg = null;
                // PC/SC errors on the cause, then on its cause, win first; only then is a
                // status-word exception on either consulted.
                if (cause instanceof Smartcardio.JnaPCSCException) { 
                    msg = doJNAMessageExtract(cause);
                } else if (t instanceof Smartcardio.JnaPCSCException) {
                    msg = doJNAMessageExtract(t);
                }
                if (msg == null)
                    msg = doJNAMessageExtract(cause);
                if (msg == null)
                    msg = doJNAMessageExtract(t);
                if (msg != null)
                    return msg;
            } catch (Exception swallow) { // $codepro.audit.disable logExceptions
                // Swallow and try known options below
            }
        }
        if (cause instanceof GUIException) {
            return cause.getMessage();
        } else if (cause instanceof EIDException) {
            return cause.getLocalizedMessage();
        } else if (cause instanceof IOException) {
            return cause.getLocalizedMessage();
        }
        // Any other cause type gives an empty description.
        return "";
    }
    
    @Override
    public String getLocalizedMessage() {
        if (description != null && !description.isBlank())
            return LocaleProvider.formatMessage("GENERIC_ERROR", description);
        return LocaleProvider.formatMessage("GENERIC_ERROR_NO_ARG");
    }

}
