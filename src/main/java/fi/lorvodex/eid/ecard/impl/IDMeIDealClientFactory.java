/*
 * Builds an IDMeIDealSigningService only for a card whose ATR equals one fixed byte sequence; any
 * other card gets CardNotSupported.
 */
package fi.lorvodex.eid.ecard.impl;

import fi.lorvodex.eid.ecard.CardClientFactory;
import fi.lorvodex.eid.ecard.EIDUtils;

import java.util.Arrays;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;

public class IDMeIDealClientFactory extends CardClientFactory {
    private static final byte[] ID_ME_IDEAL =
            EIDUtils.decodeHexString("3bdd96008031fe450031b8640429ecc1739401808248");

    @Override
    protected IDMeIDealSigningService newSigningService(Card card) throws CardException, CardNotSupported {
        final ATR atr = card.getATR();
        // Exact byte comparison: a null ATR or any difference in length or content rejects the
        // card.
        if (atr == null || !Arrays.equals(atr.getBytes(), ID_ME_IDEAL)) {
            throw new CardNotSupported("ATR mismatch");
        }
        // Uses the generic DefaultCardClient, not a model-specific client as CosmoXClientFactory
        // does.
        DefaultCardClient client = new DefaultCardClient(card, card.getBasicChannel());
        return new IDMeIDealSigningService(client);
    }
}
