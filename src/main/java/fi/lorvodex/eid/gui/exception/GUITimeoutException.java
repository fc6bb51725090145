/*
 * Exception whose message is the localized OPERATION_TIMEOUT text, fetched through LocaleProvider
 * once, at construction.
 */
package fi.lorvodex.eid.gui.exception;

import fi.lorvodex.eid.common.LocaleProvider;

public class GUITimeoutException extends GUIErrorMessage {

    /**
     * Generated serial version UID
     */
    private static final long serialVersionUID = -4770712180988248963L;

    public GUITimeoutException() {
        super(LocaleProvider.formatMessage("OPERATION_TIMEOUT"));
    }
    
}
