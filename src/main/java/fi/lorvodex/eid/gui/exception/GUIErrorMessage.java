package fi.lorvodex.eid.gui.exception;

import fi.lorvodex.eid.common.exception.GUIException;

/**
 * Exception where message is to be presented directly to a user, as is.
 */
public class GUIErrorMessage extends GUIException {

    /**
     * "Default" serial version UID
     */
    private static final long serialVersionUID = -5947026938452146921L;

    public GUIErrorMessage(String message) {
        super(message);
    }
    
}
