/*
 * Signs with its own sequence (satisfy the PIN requirement, set a security environment with a
 * global key reference, compute the signature) and, on a status-word error, logs it and reruns the
 * inherited sign. Unlike CosmoXSigningService it selects no MF first and inherits readCIAInfo and
 * path selection unchanged.
 */
package fi.lorvodex.eid.ecard.impl;

import fi.lorvodex.eid.ecard.SigningService;
import fi.lorvodex.eid.ecard.SupportedAlgorithm;
import fi.lorvodex.eid.ecard.exceptions.EIDException;
import fi.lorvodex.eid.ecard.exceptions.EIDSWException;
import fi.lorvodex.eid.ecard.exceptions.PINException;

import java.util.logging.Level;

import javax.smartcardio.CardException;

/**
 * Signing service for ID.me iDEAL cards; signs with a global key reference and
 * falls back to the default implementation on card errors.
 */
public class IDMeIDealSigningService extends DefaultSigningService {
    public IDMeIDealSigningService(DefaultCardClient client) throws CardException {
        super(client);
    }

    @Override
    public byte[] sign(SupportedAlgorithm.DigestType algorithm, SigningService.ECardPrivateKey key,
                       SigningService.ECardAuthenticationObject auth, byte[] hash, char[] pin) throws CardException {
        try {
            satisfySecurityRequirement(pin, auth);

            // prepare algorithm
            prepareSecurityEnv(algorithm, key, SigningService.RefType.GLOBAL);

            return client.performSecurityOpComputeDigitalSignature(hash);
        } catch (EIDSWException e) {
            logger.log(Level.WARNING, "ID.me sign implementation failed", e);
            // The rerun gets the same arguments, so the parent's sign can verify the PIN a second
            // time.
            return super.sign(algorithm, key, auth, hash, pin);
        } catch (PINException e) {
            // PIN failures are not rerun; the wrap keeps the rejected PIN from being sent again
            // and reports the failure as an EIDException.
            throw new EIDException("Unexpected VERIFY failed", e);
        }
    }
}
