/*
 * Adapts DefaultSigningService to one card model. sign first tries its own sequence (select MF,
 * satisfy the PIN requirement, set a security environment with a global key reference, compute the
 * signature) and, on a status-word error, logs it and reruns the inherited sign. readCIAInfo runs
 * the inherited read inside a card transaction and, when the card lists no supported algorithms,
 * fills in signature entries from the key types found. selectAuthObjectPath treats a null path as
 * no selection and an empty path as the MF.
 */
package fi.lorvodex.eid.ecard.impl;

import fi.lorvodex.eid.ecard.ASNParseUtils;
import fi.lorvodex.eid.ecard.SigningService;
import fi.lorvodex.eid.ecard.SupportedAlgorithm;
import fi.lorvodex.eid.ecard.exceptions.EIDException;
import fi.lorvodex.eid.ecard.exceptions.EIDSWException;
import fi.lorvodex.eid.ecard.exceptions.PINException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.smartcardio.CardException;

/**
 * Signing service for COSMO X cards; signs from MF with a global key reference and
 * falls back to the default implementation on card errors.
 */
public class CosmoXSigningService extends DefaultSigningService {

    public CosmoXSigningService(CosmoXClient client) throws CardException {
        super(client);
    }

    /**
     * Returns true at the first ECDSA key from getPrivateKeys; an empty key list gives false.
     */
    private boolean hasECDSAKey() throws CardException {
        for (SigningService.ECardPrivateKey key : getPrivateKeys()) {
            if (key instanceof SigningService.ECardECDSAPrivateKey) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as above, for RSA keys.
     */
    private boolean hasRSAKey() throws CardException {
        for (SigningService.ECardPrivateKey key : getPrivateKeys()) {
            if (key instanceof SigningService.ECardRSAPrivateKey) {
                return true;
            }
        }
        return false;
    }

    @Override
    public byte[] sign(SupportedAlgorithm.DigestType algorithm, SigningService.ECardPrivateKey key,
                       SigningService.ECardAuthenticationObject auth, byte[] hash, char[] pin) throws CardException {
        // Any EIDSWException from these steps, even one raised after the PIN was already verified,
        // leads to a full rerun through the parent's sign with the same arguments.
        try {
            // select MF before PSO
            client.selectMF();

            // Done after the MF selection; for an auth object with a null path the override below
            // keeps MF selected.
            satisfySecurityRequirement(pin, auth);

            // prepare algorithm
            prepareSecurityEnv(algorithm, key, SigningService.RefType.GLOBAL);

            return client.performSecurityOpComputeDigitalSignature(hash);
        } catch (EIDSWException e) {
            logger.log(Level.WARNING, "CosmoX sign implementation failed", e);
            return super.sign(algorithm, key, auth, hash, pin);
        } catch (PINException e) {
            throw new EIDException("Unexpected VERIFY failed", e);
        }
    }

    @Override
    protected CIAInfo readCIAInfo() throws CardException, IOException {
        // The transaction covers both the parent's read and the key scans, and the finally block
        // ends it even when reading throws.
        startTransaction();
        try {
            final CIAInfo ciaInfo = super.readCIAInfo();

            // fill in missing supported algorithms based on the available key types
            if (ciaInfo.getSupportedAlgorithms() == null) {
                List<ASNParseUtils.AlgorithmInfo> supportedAlgos = new ArrayList<>();
                // Flags are indexed by Operations ordinal; only compute_signature is set, and this
                // one array is shared by every entry added below.
                boolean[] operations = new boolean[9];
                operations[ASNParseUtils.AlgorithmInfo.Operations.compute_signature.ordinal()] = true;

                // Each key type found adds a SHA-1 and a SHA-256 entry: a card with RSA and ECDSA
                // keys gets four, and a card with neither gets an empty array, which is no longer
                // null.
                if (hasRSAKey()) {
                    supportedAlgos.add(
                            // SHA-1
                            new ASNParseUtils.AlgorithmInfo(null, 0x06, new byte[]{}, operations, "1.2.840.113549.1.1.5"));
                    supportedAlgos.add(
                            // SHA-256
                            new ASNParseUtils.AlgorithmInfo(null, 0x40, new byte[]{}, operations, "1.2.840.113549.1.1.11"));
                }
                if (hasECDSAKey()) {
                    supportedAlgos.add(
                            // SHA-1
                            new ASNParseUtils.AlgorithmInfo(null, 0x1042, new byte[]{}, operations, "1.2.840.10045.4.1"));
                    supportedAlgos.add(
                            // SHA-256
                            new ASNParseUtils.AlgorithmInfo(null, 0x1044, new byte[]{}, operations, "1.2.840.10045.4.3.2"));
                }
                // Metadata is rebuilt with every other field passed through from the parsed info
                // and only the algorithm list replaced.
                ciaInfo.metadata = new ASNParseUtils.CIAInfoData(
                        ciaInfo.metadata.getIssuerId(),
                        ciaInfo.metadata.getHolderId(),
                        ciaInfo.getPreferredLanguage(),
                        ciaInfo.getVersion(),
                        ciaInfo.getSerialNumber(),
                        ciaInfo.getManufacturerID(),
                        ciaInfo.getLabel(),
                        ciaInfo.metadata.getRawCardFlags(),
                        supportedAlgos.toArray(ASNParseUtils.AlgorithmInfo[]::new)
                );
            }

            return ciaInfo;
        } finally {
            endTransaction();
        }
    }

    @Override
    protected void selectAuthObjectPath(SigningService.ECardAuthenticationObject auth) throws CardException {
        // A null path leaves the current selection, such as the MF chosen at the start of sign.
        if (auth.getPath() == null) {
            // no path: keep the current selection
            return;
        }

        // An empty path means the MF itself; any longer path goes through the parent's selection.
        if (auth.getPath().length == 0) {
            client.selectMF();
        } else {
            super.selectAuthObjectPath(auth);
        }
    }
}
