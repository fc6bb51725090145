package fi.lorvodex.eid.ecard;

/**
 * Bits of a byte array in ASN.1 BIT STRING order: bit i is bit (7 - i % 8) of byte i / 8.
 */
public class BitArray {
    private final boolean[] bits;

    public BitArray(int length, byte[] bytes) {
        if (length < 0 || length > 8 * bytes.length)
            throw new IllegalArgumentException("Invalid bit length " + length + " for " + bytes.length + " bytes");

        bits = new boolean[length];
        for (int i = 0; i < length; i++)
            bits[i] = (bytes[i / 8] & (0x80 >>> (i % 8))) != 0;
    }

    public boolean[] toBooleanArray() {
        return bits.clone();
    }
}
