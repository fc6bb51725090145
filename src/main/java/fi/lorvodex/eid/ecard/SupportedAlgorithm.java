/*
 * Pairs a digest type with a key type in a fixed set of ten singleton objects, each of which gives
 * a Java signature algorithm name and a hyphenated digest name. Lookups go through ALGORITHMS(),
 * matching by key and digest pair, by name ignoring case, or by a numeric mechanism code, and each
 * lookup returns null when nothing matches. Equality and hashing depend only on key type and
 * digest, so two instances with the same pair compare equal whatever their class.
 */
package fi.lorvodex.eid.ecard;

import java.util.Objects;

/**
 * {@code SupportedAlgorithm} is an immutable class which represents a digest algorithm and the key type used for
 * signing data. The default supported algorithms include:
 * <ol>
 *     <li>{@code SHA1 (RSA|ECD)}</li>
 *     <li>{@code SHA224 (RSA|ECD)}</li>
 *     <li>{@code SHA256 (RSA|ECD)}</li>
 *     <li>{@code SHA384 (RSA|ECD)}</li>
 *     <li>{@code SHA512 (RSA|ECD)}</li>
 * </ol>
 * The classes {@code SHA1, SHA224, SHA256, SHA384, SHA512} represent the digest type {@link DigestType} used for
 * hashing messages and the static fields {@code RSA} and {@code ECD} represent the key type {@link KeyType} used
 * for signing the data.
 */
public abstract class SupportedAlgorithm {
    /**
     * Each name is the digest, then "with", then the key algorithm; a subclass's getName returns
     * one of these, and getAlgorithm(String) matches against them.
     */
    public static final String SHA1_RSA_PKCS = "SHA1withRSA";
    public static final String ECDSA_SHA1 = "SHA1withECDSA";
    public static final String SHA224_RSA_PKCS = "SHA224withRSA";
    public static final String ECDSA_SHA224 = "SHA224withECDSA";
    public static final String SHA256_RSA_PKCS = "SHA256withRSA";
    public static final String ECDSA_SHA256 = "SHA256withECDSA";
    public static final String SHA384_RSA_PKCS = "SHA384withRSA";
    public static final String ECDSA_SHA384 = "SHA384withECDSA";
    public static final String SHA512_RSA_PKCS = "SHA512withRSA";
    public static final String ECDSA_SHA512 = "SHA512withECDSA";

    /**
     * Builds a new array on every call, so a caller that changes it cannot affect later lookups.
     * The order runs from SHA1 to SHA512, with RSA before ECDSA for each digest.
     */
    public static SupportedAlgorithm[] ALGORITHMS() {
        return new SupportedAlgorithm[]{
                SHA1.RSA,
                SHA1.ECD,
                SHA224.RSA,
                SHA224.ECD,
                SHA256.RSA,
                SHA256.ECD,
                SHA384.RSA,
                SHA384.ECD,
                SHA512.RSA,
                SHA512.ECD
        };
    }

    // mechanism is a PKCS#11 mechanism identifier
    public static SupportedAlgorithm getAlgorithm(int mechanism) {
        // Codes not listed fall to the default and yield null rather than an exception; for
        // example 64 yields SHA256.RSA and 4164 yields SHA256.ECD.
        switch (mechanism) {
            case 6:
                return SHA1.RSA;
            case 64:
                return SHA256.RSA;
            case 65:
                return SHA384.RSA;
            case 66:
                return SHA512.RSA;
            case 70:
                return SHA224.RSA;
            case 4162:
                return SHA1.ECD;
            case 4163:
                return SHA224.ECD;
            case 4164:
                return SHA256.ECD;
            case 4165:
                return SHA384.ECD;
            case 4166:
                return SHA512.ECD;
            default:
                return null;
        }
    }

    public static SupportedAlgorithm getAlgorithm(KeyType key, DigestType type) {
        // A linear scan over the ten singletons that compares enums by identity. None of them has
        // a null key type or digest, so a null argument yields null.
        for (SupportedAlgorithm alg : ALGORITHMS())
            if (alg.getKeyType() == key && alg.getDigest() == type)
                return alg;
        return null;
    }

    public static SupportedAlgorithm getAlgorithm(String name) {
        // The match ignores case, so "sha256withrsa" finds SHA256.RSA. A null name never matches,
        // because equalsIgnoreCase(null) is false, so the result is null.
        for (SupportedAlgorithm alg : ALGORITHMS())
            if (alg.getName().equalsIgnoreCase(name))
                return alg;
        return null;
    }

    /**
     * Set once in the constructor and read through getKeyType. Each subclass supplies the digest
     * half of the pair by overriding getDigest.
     */
    private final SupportedAlgorithm.KeyType keyType;

    public SupportedAlgorithm(SupportedAlgorithm.KeyType keyType) {
        this.keyType = keyType;
    }

    /**
     * @return the digest type
     */
    public abstract SupportedAlgorithm.DigestType getDigest();

    /**
     * Returns the hyphenated form such as "SHA-256", the spelling that Java's
     * MessageDigest.getInstance accepts, rather than the signature name returned by getName.
     */
    public abstract String getDigestName();

    /**
     * @return the key type used for signing data
     */
    public SupportedAlgorithm.KeyType getKeyType() {
        return keyType;
    }

    /**
     * @return the key type and digest type in a string format
     */
    public abstract String getName();

    @Override
    public int hashCode() {
        // Uses the same two values as equals, so instances that compare equal also hash alike.
        return Objects.hash(getKeyType(), getDigest());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test also returns false for a null argument.
        if (!(o instanceof SupportedAlgorithm)) return false;
        SupportedAlgorithm that = (SupportedAlgorithm) o;
        // Only the key type and digest are compared, not the concrete class, so SHA256.RSA equals
        // any SupportedAlgorithm whose pair is RSA and SHA256.
        return this.getKeyType() == that.getKeyType() && this.getDigest() == that.getDigest();
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Each constant carries a one-byte reference returned by getSEReference, a block size and a
     * digest output size, both in bytes. For example SHA256 outputs 32 bytes over 64-byte blocks,
     * while SHA384 and SHA512 use 128-byte blocks.
     */
    public enum DigestType {
        SHA1((byte) 0x10, 64, 20),
        SHA224((byte) 0x30, 64, 28),
        SHA256((byte) 0x40, 64, 32),
        SHA384((byte) 0x50, 128, 48),
        SHA512((byte) 0x60, 128, 64);

        DigestType(byte ref, int blockSize, int digestSize) {
            this.ref = ref;
            this.blockSize = blockSize;
            this.digestSize = digestSize;
        }

        private final byte ref;
        private final int blockSize;
        private final int digestSize;

        public int getDigestSize() {
            return digestSize;
        }

        public int getBlockSize() {
            return blockSize;
        }

        /**
         * Returns the byte given to the constant in its declaration, such as 0x40 for SHA256,
         * unchanged.
         */
        public byte getSEReference() {
            return this.ref;
        }
    }

    public enum KeyType {
        RSA, ECDSA
    }

    /**
     * The constructor is private, so RSA and ECD are the only SHA1 instances, and identity
     * comparison with them is reliable; the other four digest classes follow the same pattern.
     */
    public static class SHA1 extends SupportedAlgorithm {
        public static final SupportedAlgorithm.SHA1 RSA = new SupportedAlgorithm.SHA1(SupportedAlgorithm.KeyType.RSA);
        public static final SupportedAlgorithm.SHA1 ECD = new SupportedAlgorithm.SHA1(SupportedAlgorithm.KeyType.ECDSA);

        private SHA1(SupportedAlgorithm.KeyType keyType) {
            super(keyType);
        }

        @Override
        public SupportedAlgorithm.DigestType getDigest() {
            return SupportedAlgorithm.DigestType.SHA1;
        }

        @Override
        public String getDigestName() {
            return "SHA-1";
        }

        @Override
        public String getName() {
            // Any key type other than RSA selects the ECDSA name; since KeyType has only RSA and
            // ECDSA, the ECD instance returns "SHA1withECDSA".
            return this.getKeyType() == SupportedAlgorithm.KeyType.RSA ? SupportedAlgorithm.SHA1_RSA_PKCS : SupportedAlgorithm.ECDSA_SHA1;
        }
    }

    public static class SHA224 extends SupportedAlgorithm {
        public static final SupportedAlgorithm.SHA224 RSA = new SupportedAlgorithm.SHA224(SupportedAlgorithm.KeyType.RSA);
        public static final SupportedAlgorithm.SHA224 ECD = new SupportedAlgorithm.SHA224(SupportedAlgorithm.KeyType.ECDSA);

        private SHA224(SupportedAlgorithm.KeyType keyType) {
            super(keyType);
        }

        @Override
        public SupportedAlgorithm.DigestType getDigest() {
            return SupportedAlgorithm.DigestType.SHA224;
        }

        @Override
        public String getDigestName() {
            return "SHA-224";
        }

        @Override
        public String getName() {
            return this.getKeyType() == SupportedAlgorithm.KeyType.RSA ? SupportedAlgorithm.SHA224_RSA_PKCS : SupportedAlgorithm.ECDSA_SHA224;
        }
    }

    public static class SHA256 extends SupportedAlgorithm {
        public static final SupportedAlgorithm.SHA256 RSA = new SupportedAlgorithm.SHA256(SupportedAlgorithm.KeyType.RSA);
        public static final SupportedAlgorithm.SHA256 ECD = new SupportedAlgorithm.SHA256(SupportedAlgorithm.KeyType.ECDSA);

        private SHA256(SupportedAlgorithm.KeyType keyType) {
            super(keyType);
        }

        @Override
        public SupportedAlgorithm.DigestType getDigest() {
            return SupportedAlgorithm.DigestType.SHA256;
        }

        @Override
        public String getDigestName() {
            return "SHA-256";
        }

        @Override
        public String getName() {
            return this.getKeyType() == SupportedAlgorithm.KeyType.RSA ? SupportedAlgorithm.SHA256_RSA_PKCS : SupportedAlgorithm.ECDSA_SHA256;
        }
    }

    public static class SHA384 extends SupportedAlgorithm {
        public static final SupportedAlgorithm.SHA384 RSA = new SupportedAlgorithm.SHA384(SupportedAlgorithm.KeyType.RSA);
        public static final SupportedAlgorithm.SHA384 ECD = new SupportedAlgorithm.SHA384(SupportedAlgorithm.KeyType.ECDSA);

        private SHA384(SupportedAlgorithm.KeyType keyType) {
            super(keyType);
        }

        @Override
        public SupportedAlgorithm.DigestType getDigest() {
            return SupportedAlgorithm.DigestType.SHA384;
        }

        @Override
        public String getDigestName() {
            return "SHA-384";
        }

        @Override
        public String getName() {
            return this.getKeyType() == SupportedAlgorithm.KeyType.RSA ? SupportedAlgorithm.SHA384_RSA_PKCS : SupportedAlgorithm.ECDSA_SHA384;
        }
    }

    public static class SHA512 extends SupportedAlgorithm {
        public static final SupportedAlgorithm.SHA512 RSA = new SupportedAlgorithm.SHA512(SupportedAlgorithm.KeyType.RSA);
        public static final SupportedAlgorithm.SHA512 ECD = new SupportedAlgorithm.SHA512(SupportedAlgorithm.KeyType.ECDSA);

        private SHA512(SupportedAlgorithm.KeyType keyType) {
            super(keyType);
        }

        @Override
        public SupportedAlgorithm.DigestType getDigest() {
            return SupportedAlgorithm.DigestType.SHA512;
        }

        @Override
        public String getDigestName() {
            return "SHA-512";
        }

        @Override
        public String getName() {
            return this.getKeyType() == SupportedAlgorithm.KeyType.RSA ? SupportedAlgorithm.SHA512_RSA_PKCS : SupportedAlgorithm.ECDSA_SHA512;
        }
    }
}
