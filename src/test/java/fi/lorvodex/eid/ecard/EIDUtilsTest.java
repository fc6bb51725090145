/*
 * Pins down EIDUtils conversions: integers to big-endian bytes, file paths in both directions, hex
 * encoding and decoding, and readable texts for card status words and PC/SC error codes.
 */
package fi.lorvodex.eid.ecard;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EIDUtilsTest {

    @Test
    void pathsAndHexConversions() {
        assertArrayEquals(new byte[]{0x12, 0x34}, EIDUtils.toBytes(0x1234));
        assertArrayEquals(new byte[]{0x3F, 0x00, 0x50, 0x16}, EIDUtils.parsePath(0x3F00, 0x5016));
        // A leading 3F00 is removed, but 3F00 later in the path is kept. An odd byte count throws.
        assertArrayEquals(new int[]{0x5016, 0x4401}, EIDUtils.parseEfidOrPath(EIDUtils.decodeHexString("3F0050164401")));
        assertArrayEquals(new int[]{0x4401, 0x3F00}, EIDUtils.parseEfidOrPath(EIDUtils.decodeHexString("44013F00")));
        assertThrows(IllegalArgumentException.class, () -> EIDUtils.parseEfidOrPath(new byte[]{0x3F}));

        // Hex decoding accepts mixed case; encoding writes lower case.
        assertArrayEquals(new byte[]{0x3B, (byte) 0xDD}, EIDUtils.decodeHexString("3bDD"));
        assertEquals("0a", EIDUtils.toHexString((byte) 0x0A));
        assertEquals("3bdd", EIDUtils.toHexString(new byte[]{0x3B, (byte) 0xDD}));
        // An int is formatted as four hex digits, zero-padded.
        assertEquals("0900", EIDUtils.toHexString(0x900));
        assertEquals("50164401", EIDUtils.toHexString(new int[]{0x5016, 0x4401}));
        assertEquals("null", EIDUtils.toHexString((byte[]) null));
        assertEquals("3B DD", EIDUtils.prettyHex(new byte[]{0x3B, (byte) 0xDD}));
    }

    @Test
    void statusWordsAndPCSCCodes() {
        // Status 63Cx carries the remaining tries in its low nibble, here 2.
        assertTrue(EIDUtils.toDebugMessage(0x63C2).contains("2 tries left"));
        assertEquals("File or application not found", EIDUtils.toDebugMessage(0x6A, 0x82));
        assertEquals("SCARD_E_NO_SERVICE", EIDUtils.pcscError(0x8010001DL));
        // The int overload gives the same name as the long one for this value, which is negative
        // as an int, so the code is treated as unsigned.
        assertEquals("SCARD_E_NO_SERVICE", EIDUtils.pcscError((int) 0x8010001DL));
        assertEquals("SCARD_S_SUCCESS", EIDUtils.pcscError(0));
        assertEquals("SCARD_E_NO_READERS_AVAILABLE", EIDUtils.pcscError(0x8010002EL));
    }
}
