/*
 * Static helpers for card communication: they turn bytes, 16-bit file ids and card paths into hex
 * text and back, and they name ISO 7816-4 status words, file control tags and PC/SC return codes
 * for logs. Paths are handled as arrays of file ids. parsePath and parseEfidOrPath convert between
 * those arrays and two-byte big-endian octets, and dumpPath and toHexString(int[]) print them. The
 * only state is the constant PC/SC name table, so every method can be called in any order from any
 * thread.
 */
package fi.lorvodex.eid.ecard;

import java.util.Arrays;

/**
 * Conversions and debug texts for card communication
 */
public final class EIDUtils {

    /**
     * Indexed by the PC/SC code minus 0x80100000, except that code 0 maps to index 0. The 32
     * entries cover codes 0x80100000 to 0x8010001F, so their order must not change.
     */
    private static final String[] PCSC_ERRORS = {
            "SCARD_S_SUCCESS", "SCARD_F_INTERNAL_ERROR", "SCARD_E_CANCELLED", "SCARD_E_INVALID_HANDLE",
            "SCARD_E_INVALID_PARAMETER", "SCARD_E_INVALID_TARGET", "SCARD_E_NO_MEMORY", "SCARD_F_WAITED_TOO_LONG",
            "SCARD_E_INSUFFICIENT_BUFFER", "SCARD_E_UNKNOWN_READER", "SCARD_E_TIMEOUT", "SCARD_E_SHARING_VIOLATION",
            "SCARD_E_NO_SMARTCARD", "SCARD_E_UNKNOWN_CARD", "SCARD_E_CANT_DISPOSE", "SCARD_E_PROTO_MISMATCH",
            "SCARD_E_NOT_READY", "SCARD_E_INVALID_VALUE", "SCARD_E_SYSTEM_CANCELLED", "SCARD_F_COMM_ERROR",
            "SCARD_F_UNKNOWN_ERROR", "SCARD_E_INVALID_ATR", "SCARD_E_NOT_TRANSACTED", "SCARD_E_READER_UNAVAILABLE",
            "SCARD_P_SHUTDOWN", "SCARD_E_PCI_TOO_SMALL", "SCARD_E_READER_UNSUPPORTED", "SCARD_E_DUPLICATE_READER",
            "SCARD_E_CARD_UNSUPPORTED", "SCARD_E_NO_SERVICE", "SCARD_E_SERVICE_STOPPED", "SCARD_E_UNEXPECTED",
    };

    private EIDUtils() {
    }

    /**
     * Masking with 0xFF keeps negative bytes to two digits, so (byte) 0x9A gives "9a" rather than
     * a sign-extended value.
     */
    public static String toHexString(byte value) {
        return String.format("%02x", value & 0xFF);
    }

    public static String toHexString(byte[] value) {
        if (value == null)
            return "null";

        // Each byte adds exactly two characters, so the capacity is exact. An empty array gives
        // "".
        StringBuilder s = new StringBuilder(2 * value.length);
        for (byte b : value)
            s.append(toHexString(b));
        return s.toString();
    }

    public static String toHexString(int value) {
        // A leading zero is added when the digit count is odd, so 0x100 becomes "0100" and 0x3F00
        // stays "3f00". A negative value prints all eight digits of its two's complement.
        String s = Integer.toHexString(value);
        return (s.length() % 2 == 0) ? s : "0" + s;
    }

    public static String toHexString(int[] value) {
        // Each id is printed as two bytes through parsePath, so {0x3F00, 0x5015} gives "3f005015"
        // and bits above 16 are dropped.
        return value == null ? "null" : toHexString(parsePath(value));
    }

    /**
     * @param value bytes to print
     * @return upper case hex bytes separated by spaces, as in an APDU trace
     */
    public static String prettyHex(byte[] value) {
        if (value == null)
            return "null";

        // Each byte takes two digits plus at most one separator. The check on the builder length
        // keeps a space from being added before the first byte.
        StringBuilder s = new StringBuilder(3 * value.length);
        for (byte b : value) {
            if (s.length() > 0)
                s.append(' ');
            s.append(toHexString(b).toUpperCase());
        }
        return s.toString();
    }

    public static byte[] decodeHexString(String hex) {
        // Two characters make one byte, so odd input cannot be split. Non-hex characters make
        // Integer.parseInt throw NumberFormatException, and null input throws
        // NullPointerException.
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("Odd length hex string " + hex);

        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return result;
    }

    /**
     * @param value 16 bit value, such as a file id or an offset
     * @return the value as two bytes, big endian
     */
    public static byte[] toBytes(int value) {
        // Only the low 16 bits are kept, so 0x5032 gives {0x50, 0x32} and 0x15032 gives the same
        // two bytes.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * @param fileIds file ids of the path
     * @return the path as bytes, two for each file id
     */
    public static byte[] parsePath(int... fileIds) {
        // Uses the same big-endian layout as toBytes for each id. An empty argument list gives an
        // empty array.
        byte[] result = new byte[2 * fileIds.length];
        for (int i = 0; i < fileIds.length; i++) {
            result[2 * i] = (byte) (fileIds[i] >> 8);
            result[2 * i + 1] = (byte) fileIds[i];
        }
        return result;
    }

    /**
     * @param path PKCS#15 path octets
     * @return the file ids of the path, the MF (3F00) left out from the start of an absolute path
     */
    public static int[] parseEfidOrPath(byte[] path) {
        // File ids are two octets each, so an odd length cannot be a path.
        if (path.length % 2 != 0)
            throw new IllegalArgumentException("Invalid path length " + path.length);

        int[] result = new int[path.length / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = ((path[2 * i] & 0xFF) << 8) | (path[2 * i + 1] & 0xFF);

        // Only the first id is compared with EIDConstants.FILE_MFA, so a later match stays in the
        // result. An empty path is returned unchanged.
        if (result.length > 0 && result[0] == EIDConstants.FILE_MFA)
            return Arrays.copyOfRange(result, 1, result.length);
        return result;
    }

    public static String dumpPath(int[] path) {
        if (path == null)
            return "null";

        // The output always begins with the MF, because paths from parseEfidOrPath have it
        // removed. For example, {0x5015, 0x4401} prints as "3f00/5015/4401" and an empty path
        // prints as "3f00".
        StringBuilder s = new StringBuilder("3f00");
        for (int fileId : path)
            s.append('/').append(String.format("%04x", fileId & 0xFFFF));
        return s.toString();
    }

    public static String fileControlTagName(byte tag) {
        switch (tag) {
            case EIDConstants.FCI_TAG:
                return "FCI";
            case EIDConstants.FCP_TAG:
                return "FCP";
            case EIDConstants.FILE_ID_TAG:
                return "FILE_ID";
            case EIDConstants.FILE_LENGTH_TAG_EF:
                return "FILE_LENGTH_EF";
            case EIDConstants.FILE_LENGTH_TAG:
                return "FILE_LENGTH";
            case EIDConstants.FILE_DESCRIPTOR_TAG:
                return "FILE_DESCRIPTOR";
            case EIDConstants.SEC_ATTRS_TAG:
                return "SEC_ATTRS";
            case EIDConstants.DF_NAME_TAG:
                return "DF_NAME";
            // For unknown tags the hex byte is returned instead, for example "0x85", so every tag
            // still yields a readable name.
            default:
                return "0x" + toHexString(tag);
        }
    }

    public static String toDebugMessage(int sw) {
        // Only the low 16 bits are used. For example, 0x63C2 splits into sw1 0x63 and sw2 0xC2.
        return toDebugMessage((sw >> 8) & 0xFF, sw & 0xFF);
    }

    /**
     * @return meaning of an ISO 7816-4 status word
     */
    public static String toDebugMessage(int sw1, int sw2) {
        switch (sw1) {
            case 0x90:
                // Only 90 00 means success. Any other second byte under 0x90 is treated as
                // unknown.
                return sw2 == 0 ? "Success" : "Unknown status";
            case 0x61:
                // sw2 is printed in decimal, so 61 10 reads as "16 response bytes still
                // available". 0x6C below does the same.
                return sw2 + " response bytes still available";
            case 0x62:
                return sw2 == 0x82 ? "End of file reached before reading Le bytes" : "Warning, non-volatile memory unchanged";
            case 0x63:
                // A high nibble of C carries the retry counter in the low nibble. For example, 63
                // C2 gives "Verification failed, 2 tries left".
                if ((sw2 & 0xF0) == 0xC0)
                    return "Verification failed, " + (sw2 & 0x0F) + " tries left";
                return "Warning, non-volatile memory changed";
            case 0x64:
            case 0x65:
                return "Execution error";
            case 0x67:
                return "Wrong length";
            case 0x68:
                return "Function in CLA not supported";
            case 0x69:
                switch (sw2) {
                    case 0x82:
                        return "Security status not satisfied";
                    case 0x83:
                        return "Authentication method blocked";
                    case 0x84:
                        return "Reference data not usable";
                    case 0x85:
                        return "Conditions of use not satisfied";
                    case 0x86:
                        return "Command not allowed, no current EF";
                    default:
                        return "Command not allowed";
                }
            case 0x6A:
                switch (sw2) {
                    case 0x80:
                        return "Incorrect parameters in the data field";
                    case 0x81:
                        return "Function not supported";
                    case 0x82:
                        return "File or application not found";
                    case 0x83:
                        return "Record not found";
                    case 0x84:
                        return "Not enough memory space in the file";
                    case 0x86:
                        return "Incorrect parameters P1-P2";
                    case 0x88:
                        return "Referenced data not found";
                    default:
                        return "Wrong parameters";
                }
            case 0x6B:
                return "Wrong parameters P1-P2";
            case 0x6C:
                return "Wrong Le field, " + sw2 + " bytes available";
            case 0x6D:
                return "Instruction code not supported or invalid";
            case 0x6E:
                return "Class not supported";
            case 0x6F:
                return "No precise diagnosis";
            default:
                return "Unknown status";
        }
    }

    /**
     * @param code PC/SC return code
     * @return SCARD_ name of the code
     */
    public static String pcscError(long code) {
        // The code is first masked to 32 bits, so a sign-extended negative long finds the same
        // entry. For example, 0x80100009 gives index 9, which is SCARD_E_UNKNOWN_READER. Codes
        // outside the table fail the range check below.
        int index = (int) ((code & 0xFFFFFFFFL) - (code == 0 ? 0 : 0x80100000L));
        if (index >= 0 && index < PCSC_ERRORS.length)
            return PCSC_ERRORS[index];
        // These two codes lie past the end of the table, so they are matched one by one.
        if ((code & 0xFFFFFFFFL) == 0x8010002EL)
            return "SCARD_E_NO_READERS_AVAILABLE";
        if ((code & 0xFFFFFFFFL) == 0x80100069L)
            return "SCARD_W_REMOVED_CARD";
        // Any other code is printed as unpadded 32-bit hex, for example "PC/SC error 0x8010006a".
        return "PC/SC error 0x" + Long.toHexString(code & 0xFFFFFFFFL);
    }
}
