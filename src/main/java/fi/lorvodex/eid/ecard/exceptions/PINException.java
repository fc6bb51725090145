/*
 * Abstract base for PIN failures, a GUIException built from a message only.
 */
package fi.lorvodex.eid.ecard.exceptions;

import fi.lorvodex.eid.common.exception.GUIException;

/**
 * PIN related failure.
 */
public abstract class PINException extends GUIException {
    public PINException(String message) {
        super(message);
    }
}
