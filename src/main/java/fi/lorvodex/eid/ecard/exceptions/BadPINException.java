package fi.lorvodex.eid.ecard.exceptions;

import fi.lorvodex.eid.common.LocaleProvider;

/**
 * Wrong PIN; carries the number of remaining tries.
 */
public class BadPINException extends PINException {
    private static final long serialVersionUID = -8571322223434271638L;

    private final int tries;

    public BadPINException(String message, int tries) {
        super(message);
        this.tries = tries;
    }

    // overriding getLocalizedMessage instead of toString so we'll keep original message for logs
    @Override
    public String getLocalizedMessage() {
        if (getTries() <= 0) {
            return LocaleProvider.formatMessage("INVALID_PIN_UNKNOWN_TRIES");
        } else {
            return LocaleProvider.formatMessage("INVALID_PIN", getTries());
        }
    }

    public int getTries() {
        return tries;
    }
}
