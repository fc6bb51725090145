/*
 * Turns a card response APDU into an exception whose message joins EIDUtils' debug text for SW1
 * and SW2 with the combined status word in hex; getResponse returns that APDU.
 */
package fi.lorvodex.eid.ecard.exceptions;

import fi.lorvodex.eid.ecard.EIDUtils;

import javax.smartcardio.ResponseAPDU;

public class EIDSWException extends EIDException {
    private final ResponseAPDU apdu;

    public EIDSWException(ResponseAPDU apdu) {
        // Integer.toHexString does not pad, so a status of 0x9000 shows as "9000" but one with a
        // small SW1 shows fewer than four digits.
        super(EIDUtils.toDebugMessage(apdu.getSW1(), apdu.getSW2()) +
                " (" + Integer.toHexString(apdu.getSW()) + ")");
        this.apdu = apdu;
    }

    public ResponseAPDU getResponse() {
        return apdu;
    }
}
