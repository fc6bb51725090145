/*
 * Card client that skips selecting the FINEID application and selects files by path under the
 * master file. It falls back to the parent's selection on a non-success status.
 */
package fi.lorvodex.eid.ecard.impl;

import fi.lorvodex.eid.ecard.CardClient;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class CosmoXClient extends DefaultCardClient {

    public CosmoXClient(Card card, CardChannel channel) throws CardException {
        super(card, channel);
    }

    @Override
    public void selectFINEID() throws CardException {
        // no-op
    }

    @Override
    public CardClient.FileControl selectFile(byte[] path) throws CardException {
        // select MF first, then select the path relative to it
        selectMF();
        // P1 0x09 selects by path from the current DF, which selectMF just made the master file;
        // P2 0x04 asks for the FCP template that parseSelectResponse reads.
        ResponseAPDU res = send(new CommandAPDU(0x00, 0xA4, 0x09, 0x04, path));
        if (res.getSW() == SW_OK) {
            CardClient.FileControl ctrl = parseSelectResponse(res.getData());
            setCurrentFile(path, ctrl);
            return ctrl;
        }
        return super.selectFile(path);
    }
}
