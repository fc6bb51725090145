/*
 * Builds a CosmoXSigningService only for a card whose ATR equals one fixed byte sequence; any
 * other card gets CardNotSupported.
 */
package fi.lorvodex.eid.ecard.impl;

import fi.lorvodex.eid.ecard.CardClientFactory;
import fi.lorvodex.eid.ecard.EIDUtils;

import java.util.Arrays;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;

public final class CosmoXClientFactory extends CardClientFactory {
    private static final byte[] COSMO_X =
            EIDUtils.decodeHexString("3BDD96008031FE450031B8640429ECC1739401808349");

    @Override
    protected CosmoXSigningService newSigningService(Card card) throws CardException, CardNotSupported {
        final ATR atr = card.getATR();
        // Byte-for-byte match: a null ATR, or an ATR with any differing, missing or extra byte,
        // rejects the card before its channel is touched.
        if (atr == null || !Arrays.equals(atr.getBytes(), COSMO_X)) {
            throw new CardNotSupported("ATR mismatch");
        }
        // The model-specific client works over the card's basic channel.
        CosmoXClient client = new CosmoXClient(card, card.getBasicChannel());
        return new CosmoXSigningService(client);
    }
}
