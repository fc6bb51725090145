/*
 * Reports a PIN rejected for being shorter than the card's minimum length. It keeps the remaining
 * tries and that minimum, so the localized message can show both while the fixed English message
 * stays for logs.
 */
package fi.lorvodex.eid.ecard.exceptions;

import fi.lorvodex.eid.common.LocaleProvider;

/**
 * PIN was too short.
 */
public class ShortPINException extends BadPINException {
    private static final long serialVersionUID = 4686924860776948123L;

    private final int minLength;

    public ShortPINException(int tries, int minLength) {
        super("PIN too short (" + minLength + " min length)", tries);
        this.minLength = minLength;
    }

    // overriding getLocalizedMessage instead of toString so we'll keep original message for logs
    @Override
    public String getLocalizedMessage() {
        // Zero or negative tries means the count is unknown, so the minimum length is left out of
        // the message.
        if (getTries() <= 0) {
            return LocaleProvider.formatMessage("INVALID_PIN_UNKNOWN_TRIES");
        } else {
            return LocaleProvider.formatMessage("PIN_TOO_SHORT", getTries(), getMinLength());
        }
    }

    public int getMinLength() {
        return minLength;
    }
}
