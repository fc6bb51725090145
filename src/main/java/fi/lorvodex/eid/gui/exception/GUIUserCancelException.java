/*
 * Exception for a user cancel: it carries a fixed English message, gives the OPERATION_CANCELLED
 * text as its localized message, and turns off the GUI message.
 */
package fi.lorvodex.eid.gui.exception;

import fi.lorvodex.eid.common.LocaleProvider;
import fi.lorvodex.eid.common.exception.GUIException;

public class GUIUserCancelException extends GUIException {

    /**
     * Default serial version uID
     */
    private static final long serialVersionUID = 8712294819740450292L;

    public GUIUserCancelException() {
        super("User cancel");
    }
    
    @Override
    public String getLocalizedMessage() {
        // The text is looked up on every call rather than stored when the exception is built.
        return LocaleProvider.formatMessage("OPERATION_CANCELLED");
    }
    
    @Override
    public boolean showGuiMessage() {
        return false;
    }

}
