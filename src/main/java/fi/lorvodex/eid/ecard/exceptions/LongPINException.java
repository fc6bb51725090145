/*
 * BadPINException for a PIN longer than the card accepts; it keeps the allowed length, and the
 * English message stays for logs while getLocalizedMessage returns a LocaleProvider text.
 */
package fi.lorvodex.eid.ecard.exceptions;

import fi.lorvodex.eid.common.LocaleProvider;

/**
 * PIN was too long.
 */
public class LongPINException extends BadPINException {
    private static final long serialVersionUID = 1230462900603432516L;

    private final int storedLength;

    public LongPINException(int tries, int storedLength) {
        super("PIN too long (" + storedLength + " max length)", tries);
        this.storedLength = storedLength;
    }

    // overriding getLocalizedMessage instead of toString so we'll keep original message for logs
    @Override
    public String getLocalizedMessage() {
        // Zero or negative tries means the remaining count is unknown, so the generic invalid-PIN
        // text replaces the one quoting tries and maximum length.
        if (getTries() <= 0) {
            return LocaleProvider.formatMessage("INVALID_PIN_UNKNOWN_TRIES");
        } else {
            return LocaleProvider.formatMessage("PIN_TOO_LONG", getTries(), getStoredLength());
        }
    }

    public int getStoredLength() {
        return storedLength;
    }
}
