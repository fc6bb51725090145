/*
 * Creates a DefaultSigningService over a DefaultCardClient on the card's basic channel for any
 * card, with no ATR check, unlike the model-specific factories.
 */
package fi.lorvodex.eid.ecard.impl;

import fi.lorvodex.eid.ecard.CardClientFactory;
import fi.lorvodex.eid.ecard.SigningService;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;

public final class DefaultCardClientFactory extends CardClientFactory {
    @Override
    protected SigningService newSigningService(Card card) throws CardException {
        final DefaultCardClient client = new DefaultCardClient(card, card.getBasicChannel());
        return new DefaultSigningService(client);
    }
}
