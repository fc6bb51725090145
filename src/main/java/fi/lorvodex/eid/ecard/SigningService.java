package fi.lorvodex.eid.ecard;

import fi.lorvodex.eid.ecard.exceptions.BadPINException;
import fi.lorvodex.eid.ecard.exceptions.EIDException;
import fi.lorvodex.eid.ecard.exceptions.PINLockedException;
import fi.lorvodex.eid.ecard.exceptions.PINRequiredException;
import fi.lorvodex.eid.ecard.impl.DefaultSigningService;

import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CardException;

/**
 * Signing API for one eID card. The nested interfaces describe objects read from the card, and the
 * default methods here are built only on the abstract operations.
 */
public interface SigningService extends AutoCloseable {
    // Interfaces for ECARD API
    enum RefType {NONE, LOCAL, GLOBAL}

    interface SignatureCallback {
        byte[] exec() throws CardException;
    }

    /**
     * Boxed results such as getPadChar and getUserConsent can be null, unlike the int length
     * getters.
     */
    interface ECardAuthenticationObject {
        ASNParseUtils.AuthenticationObjectClassAttributes getClassAttributes();

        ASNParseUtils.CommonObjectAttributes getCommonObjectAttributes();

        ASNParseUtils.AuthenticationObjectTypeAttributes getTypeAttributes();

        byte[] getAuthId();

        byte[] getCommonAuthId();

        boolean getFlag(ASNParseUtils.CommonObjectAttributes.CommonObjectFlags commonObjectFlags);

        String getLabel();

        int getMaxLength();

        int getMinLength();

        Byte getPadChar();

        int[] getPath();

        boolean getPwdFlag(ASNParseUtils.AuthenticationObjectTypeAttributes.PasswordFlags pwdAttr);

        ASNParseUtils.AuthenticationObjectTypeAttributes.PasswordFlags[] getPwdFlags();

        byte[] getPwdReference();

        ASNParseUtils.AuthenticationObjectTypeAttributes.PasswordType getPwdType();

        byte[] getSecurityConditionAuthId();

        int getStoredLength();

        Integer getUserConsent();
    }

    interface ECardCommonObject {
        byte[] getAuthId();

        boolean getFlag(ASNParseUtils.CommonObjectAttributes.CommonObjectFlags commonObjectFlags);

        ASNParseUtils.CommonObjectAttributes.CommonObjectFlags[] getFlags();

        String getLabel();
    }

    interface ECardPrivateKey extends ECardCommonObject {
        boolean getAccessFlag(ASNParseUtils.PrivateKeyClassAttributes.KeyAccessFlags parsedFlag);

        ASNParseUtils.PrivateKeyClassAttributes.KeyAccessFlags[] getAccessFlags();

        byte[] getId();

        Integer getKeyReference();

        SupportedAlgorithm.KeyType getKeyType();

        int[] getPath();

        byte[] getSecurityConditionAuthId();

        ASNParseUtils.KeyUsageFlags[] getUsage();

        boolean getUsage(ASNParseUtils.KeyUsageFlags parsedFlag);

        Integer getUserConsent();
    }

    interface ECardRSAPrivateKey extends ECardPrivateKey {
    }

    interface ECardECDSAPrivateKey extends ECardPrivateKey {
    }

    interface ECardCertificate extends ECardCommonObject {
        byte[] getId();

        boolean isAuthority();
    }

    interface ECardX509Certificate extends ECardCertificate {
        int[] getPath();
    }

    interface ICIAInfo {
        ASNParseUtils.CIAInfoData.CardFlags[] getCardFlags();

        String getHolderId();

        String getIssuerId();

        String getLabel();

        String getManufacturerID();

        String getPreferredLanguage();

        byte[] getSerialNumber();

        ASNParseUtils.AlgorithmInfo[] getSupportedAlgorithms();

        Integer getVersion();
    }

    // Service functionality (ECARD API)
    default void checkSecurityRequirement(ECardAuthenticationObject auth)
            throws CardException, PINLockedException, PINRequiredException {
        // A null PIN only probes the requirement. BadPINException is swallowed, so a rejected or
        // absent PIN is not reported; only PINLockedException and PINRequiredException reach the
        // caller.
        try {
            this.satisfySecurityRequirement(null, auth);
        } catch (BadPINException ex) {
            // ignore
        }
    }

    ICIAInfo getCIAInfo() throws EIDException;

    /**
     * Narrowed from AutoCloseable.close(), which throws Exception, so try-with-resources callers
     * need not catch a checked exception.
     */
    @Override
    void close();

    ECardCertificate[] discoverCertificates() throws CardException;

    ECardPrivateKey[] getPrivateKeys(ASNParseUtils.KeyUsageFlags... flags) throws CardException;

    void endTransaction() throws CardException;

    ECardCertificate extractCertificate(ECardPrivateKey kid) throws CardException;

    /**
     * Matches by id, not by label. Returns the first certificate in discovery order whose id
     * equals the key's id. Arrays.equals also treats two null ids as equal.
     */
    default ECardCertificate getCertificate(ECardPrivateKey key) throws CardException {
        // Traverse all certificates to find the one with the key's id
        var ret = this.discoverCertificates();
        for (var cert : ret)
            if (Arrays.equals(cert.getId(), key.getId()))
                return cert;
        // No match is not an error here, so callers must handle null.
        return null;
    }

    CardClient getClient();

    DefaultSigningService.OD getEfOD();

    List<SupportedAlgorithm> getSupportedAlgorithms(SupportedAlgorithm.KeyType[] keyType, SupportedAlgorithm.DigestType[] supportedAlgorithms) throws CardException;

    /**
     * The no-argument form queries every key type and every digest type.
     */
    default List<SupportedAlgorithm> getSupportedAlgorithms() throws CardException {
        return getSupportedAlgorithms(SupportedAlgorithm.KeyType.values(), SupportedAlgorithm.DigestType.values());
    }

    default List<SupportedAlgorithm> getSupportedAlgorithms(SupportedAlgorithm.KeyType... key) throws CardException {
        return getSupportedAlgorithms(key, SupportedAlgorithm.DigestType.values());
    }

    default List<SupportedAlgorithm> getSupportedAlgorithms(SupportedAlgorithm.DigestType... algorithm) throws CardException {
        return getSupportedAlgorithms(SupportedAlgorithm.KeyType.values(), algorithm);
    }

    /**
     * A null list from the lookup counts as unsupported, the same as an empty one.
     */
    default boolean isSupported(SupportedAlgorithm.KeyType type, SupportedAlgorithm.DigestType algorithm) throws CardException {
        var algs = getSupportedAlgorithms(new SupportedAlgorithm.KeyType[]{type}, new SupportedAlgorithm.DigestType[]{algorithm});
        return algs != null && !algs.isEmpty();
    }

    /**
     * Reports the client's lock state without sending any card command.
     */
    default boolean isTransactionOpen() {
        return this.getClient().isLocked();
    }

    byte[] loadCertificate(ECardCertificate cert) throws CardException;

    private ECardAuthenticationObject locateAuthObject(ECardPrivateKey key) throws CardException {
        return locateAuthObject(key.getAuthId());
    }

    ECardAuthenticationObject locateAuthObject(byte[] securityConditionAuthId);

    /**
     * Satisfies the security requirements of the specified
     * authentication object, sometimes possibly involving a method of
     * verifying the present bearer of the eID card, such as
     * a user PIN.
     *
     * @param pin          The PIN to satisfy the security condition. Some
     *                     implementations might ignore this field.
     * @param authObject   authentication object to satisfy
     * @throws CardException if there is an error while checking
     *                       the security requirements.
     */
    void satisfySecurityRequirement(char[] pin, ECardAuthenticationObject authObject)
            throws CardException, PINLockedException, BadPINException, PINRequiredException;

    /**
     * Signs the given data with the specified keyID, using digestType as the digest and padding algorithm.
     *
     * @param digestType the digest type
     * @param kid        the key id
     * @param authObj    the authentication object of the key
     * @param data       the data to sign
     * @param pin        the pin code
     * @return signed binary data
     * @throws CardException if signing fails
     */
    byte[] sign(SupportedAlgorithm.DigestType digestType, ECardPrivateKey kid, ECardAuthenticationObject authObj, byte[] data, char[] pin) throws CardException;

    void startTransaction() throws CardException;
}
