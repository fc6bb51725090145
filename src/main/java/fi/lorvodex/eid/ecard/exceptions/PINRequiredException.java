package fi.lorvodex.eid.ecard.exceptions;

import fi.lorvodex.eid.common.LocaleProvider;

/**
 * Op is protected by PIN.
 */
public class PINRequiredException extends PINException {
    private static final long serialVersionUID = 3387893904031927417L;

    private final int tries;

    public PINRequiredException(int tries) {
        super("PIN required");
        this.tries = tries;
    }

    // overriding getLocalizedMessage instead of toString so we'll keep original message for logs
    @Override
    public String getLocalizedMessage() {
        return LocaleProvider.formatMessage("PIN_REQUIRED", getTries());
    }

    public int getTries() {
        return tries;
    }
}
