/*
 * Maps a numeric PKCS#11 signature mechanism to its CKM_ name for logs and messages. The RSA
 * PKCS#1 mechanisms come first, then the ECDSA ones, and any other value falls back to hex.
 */
package fi.lorvodex.eid.ecard;

/**
 * Names of the PKCS#11 signature mechanisms known by {@link SupportedAlgorithm#getAlgorithm(int)}
 */
public final class PKCS11Mechanism {
    private PKCS11Mechanism() {
    }

    public static String name(int mechanism) {
        switch (mechanism) {
            case 0x06:
                return "CKM_SHA1_RSA_PKCS";
            case 0x40:
                return "CKM_SHA256_RSA_PKCS";
            case 0x41:
                return "CKM_SHA384_RSA_PKCS";
            case 0x42:
                return "CKM_SHA512_RSA_PKCS";
            case 0x46:
                return "CKM_SHA224_RSA_PKCS";
            case 0x1042:
                return "CKM_ECDSA_SHA1";
            case 0x1043:
                return "CKM_ECDSA_SHA224";
            case 0x1044:
                return "CKM_ECDSA_SHA256";
            case 0x1045:
                return "CKM_ECDSA_SHA384";
            case 0x1046:
                return "CKM_ECDSA_SHA512";
            default:
                // The hex has no padding and no upper case, so 0x1041 gives "0x1041" and 0x1 gives
                // "0x1".
                return "0x" + Integer.toHexString(mechanism);
        }
    }
}
