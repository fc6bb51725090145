package fi.lorvodex.eid.ecard.exceptions;

import fi.lorvodex.eid.common.LocaleProvider;

/**
 * Wrong PIN;
 * contains {@link #getCharacter bad char} that was entered by user.
 */
public class BadPINCharException extends BadPINException {
    private static final long serialVersionUID = -1113096408977983629L;

    private final char character;

    public BadPINCharException(String message, int tries, char character) {
        super(message, tries);
        this.character = character;
    }

    public char getCharacter() {
        return character;
    }

    // overriding getLocalizedMessage instead of toString so we'll keep original message for logs
    @Override
    public String getLocalizedMessage() {
        if (getTries() <= 0) {
            return LocaleProvider.formatMessage("INVALID_PIN_UNKNOWN_TRIES");
        } else {
            return LocaleProvider.formatMessage("PIN_BAD_CHAR", getTries(), getCharacter());
        }
    }
}
