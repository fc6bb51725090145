package fi.lorvodex.eid.ecard.exceptions;

import fi.lorvodex.eid.common.LocaleProvider;

/**
 * PIN was locked.
 */
public class PINLockedException extends PINException {
    private static final long serialVersionUID = 4496619861957878183L;

    public PINLockedException() {
        super("PIN locked");
    }

    // overriding getLocalizedMessage instead of toString so we'll keep original message for logs
    @Override
    public String getLocalizedMessage() {
        return LocaleProvider.formatMessage("PIN_LOCKED");
    }
}
