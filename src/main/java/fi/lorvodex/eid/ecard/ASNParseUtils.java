/*
 * Decodes ASN.1 data read from a card into plain Java holder objects using Bouncy Castle, and also
 * splits simple one-byte-type, one-byte-length TLV buffers. parseASN turns a raw buffer into its
 * top-level primitives and skips 0x00 and 0xFF filler bytes. The parseX methods then walk a
 * DLSequence by position with a local index that advances only when an element is accepted. An
 * OPTIONAL field that is missing or of another type therefore keeps its default, and the next
 * field is tried at the same position. Bit strings become boolean arrays sized to a flag enum,
 * which the holder classes read back through flag and flagArr; parseODMetadata groups decoded
 * paths by each entry's context tag number.
 */
package fi.lorvodex.eid.ecard;

import fi.lorvodex.eid.ecard.exceptions.EIDException;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLBitString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;

import static fi.lorvodex.eid.ecard.EIDUtils.toHexString;

/**
 * Static decoding helpers plus the nested result types they fill; the parsers write the holders'
 * private fields directly, which works because the holders are nested in this class.
 */
public class ASNParseUtils {
    private static final Logger logger = Logger.getLogger(ASNParseUtils.class.getName());

    /**
     * Returns the array itself when it already has the wanted length, otherwise an Arrays.copyOf
     * of that length. Callers fill a full-size array partly and trim it here; for example, 9 slots
     * with 4 filled gives a 4-element copy.
     */
    public static <T> T[] finishArr(T[] arr, int length) {
        return length == arr.length ? arr : Arrays.copyOf(arr, length);
    }

    /**
     * Reads one decoded bit by enum ordinal. A null array or an index past its end reads as false,
     * so an absent or short bit string means no flag is set; for example, a 3-entry array asked
     * for index 5 gives false.
     */
    private static boolean flag(boolean[] flags, int flag) {
        return flags != null && flag < flags.length && flags[flag];
    }

    /**
     * Collects, in declaration order, the enum constants for which checker returns true. It
     * allocates a full-length array first and trims it with finishArr, so no set flags yields an
     * empty array rather than null.
     */
    private static <T extends Enum<T>> T[] flagArr(Class<T> clazz, Function<T, Boolean> checker) {
        assert clazz.isEnum();
        T[] values = clazz.getEnumConstants();
        // getEnumConstants returns null for a class that is not an enum; the assert above runs
        // only with assertions enabled, so this check is the guard that always runs.
        if (values == null) {
            throw new IllegalArgumentException(clazz + " is not an enum");
        }
        // A generic T[] cannot be created directly, so the runtime component type is taken from
        // the constants array; that is what makes the unchecked cast to T[] hold.
        T[] res = (T[]) Array.newInstance(values.getClass().getComponentType(), values.length);
        int i = 0;
        for (T flag : values) {
            if (checker.apply(flag)) {
                res[i++] = flag;
            }
        }
        return finishArr(res, i);
    }

    /**
     * Bounds-checked list access used by the ODMetadata getters: a null list or an index at or
     * past the size gives null instead of an exception.
     */
    private static <T> T get(List<T> l, int i) {
        return l != null && l.size() > i ? l.get(i) : null;
    }

    /**
     * Reads consecutive top-level objects until the input ends or readObject returns null. Each
     * returned element keeps its Bouncy Castle type (tagged object, sequence, and so on), and an
     * empty payload gives an empty array.
     */
    public static ASN1Primitive[] parseASN(byte[] payload) throws IOException {
        try (ASN1InputStream parser = new ASN1InputStream(payload)) {
            List<ASN1Primitive> r = new ArrayList<>();
            while (true) {
                // The tag byte is read only to peek at it, so the position is marked first and
                // reset can put it back before readObject, which needs the whole encoding.
                parser.mark(2);
                final int tag = parser.read();
                if (tag < 0) {
                    // EOF
                    break;
                }
                // Single 0x00 and 0xFF bytes are skipped as filler. For example, 30 03 02 01 05 FF
                // FF yields one SEQUENCE holding INTEGER 5, then the loop skips both FF bytes and
                // stops at end of input.
                if (tag == 0xFF || tag == 0) {
                    // Padding byte, skip it
                    continue;
                }

                // Rewinds to the tag byte so readObject sees the tag it just peeked at.
                parser.reset();
                ASN1Primitive obj = parser.readObject();
                if (obj != null) {
                    r.add(obj);
                } else {
                    break;
                }
            }
            return r.toArray(ASN1Primitive[]::new);
        }
    }

    /**
     * Each field is tried at the current index. A wrong type throws ClassCastException, and
     * reading past the end throws from getObjectAt; both are caught, so the field stays at its
     * default and the index does not move. For example, [INTEGER 1, INTEGER 4, NULL, BIT STRING]
     * sets reference 1, algorithm 4, parameters null and operations from the bits, and leaves
     * objectIdentifier null because getObjectAt(4) is out of range.
     */
    public static AlgorithmInfo parseAlgorithmInfo(DLSequence attributes) {
        //  AlgorithmInfo ::= SEQUENCE {
        //      reference                 INTEGER (0..255) OPTIONAL,
        //      algorithm                 ALGORITHM-IDENTIFIER.&id ({Algorithms}),
        //      parameters                Parameters ({Algorithms}{@algorithm}) OPTIONAL,
        //      -- Supported operations of the algorithm (OPTIONAL).
        //      -- If not present, all operations are supported.
        //      supportedOperations        Operations OPTIONAL,
        //      objectIdentifier           OBJECT IDENTIFIER OPTIONAL
        //  }
        AlgorithmInfo result = new AlgorithmInfo();

        int index = 0;

        // reference
        try {
            // The index is advanced before the Integer cast. An octet-string reference, which
            // parseReference returns as byte[], is therefore consumed even though the cast then
            // fails and reference stays null.
            Object reference = parseReference(attributes.getObjectAt(index));
            index++;
            result.reference = (Integer) reference;
        } catch (Exception ignored) {
        }

        // algorithm
        try {
            // intValueExact throws ArithmeticException for values outside int range; by then the
            // element is already consumed, so algorithm keeps 0 and parsing moves on.
            ASN1Integer algorithm = parseInteger(attributes.getObjectAt(index));
            index++;
            result.algorithm = algorithm.intValueExact();
        } catch (Exception ignored) {
        }

        // parameters
        try {
            // An ASN.1 NULL is consumed and gives parameters = null. Any type other than an octet
            // string fails the cast and leaves this position for supportedOperations.
            ASN1OctetString parameters = parseNullable(attributes.getObjectAt(index), ASN1OctetString.class);
            index++;
            result.parameters = parameters == null ? null : parameters.getOctets();
        } catch (Exception ignored) {
        }


        // supportedOperations
        try {
            ASN1BitString supportedOperations = parseBitString(attributes.getObjectAt(index));
            index++;
            // The array is sized to the nine Operations constants, so extra bits are dropped and
            // missing ones read false.
            result.supportedOperations = parseFlag(supportedOperations, AlgorithmInfo.Operations.values().length);
        } catch (Exception ignored) {
        }

        // objectIdentifier
        try {
            ASN1ObjectIdentifier identifier = parseObjectIdentifier(attributes.getObjectAt(index));
            index++;
            // getId gives the dotted-decimal form of the identifier.
            result.objectIdentifier = identifier.getId();
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Reads only the first element as an octet-string identifier; any other type leaves authId
     * null.
     */
    public static AuthenticationObjectClassAttributes parseAuthenticationObjectClassAttributes(DLSequence classAttributes) {
        AuthenticationObjectClassAttributes result = new AuthenticationObjectClassAttributes();
        int index = 0;

        // authId
        try {
            result.authId = parseIdentifier(classAttributes.getObjectAt(index));
            index++;
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Fields are read in order: flags, type, three lengths, reference, pad character and path. The
     * int lengths stay 0 when absent.
     */
    public static AuthenticationObjectTypeAttributes parseAuthenticationObjectTypeAttributes(DLSequence typeAttributes) {
        AuthenticationObjectTypeAttributes result = new AuthenticationObjectTypeAttributes();
        int index = 0;

        // pwdFlags
        try {
            ASN1BitString flags = parseBitString(typeAttributes.getObjectAt(index));
            index++;
            // Sized to the 16 PasswordFlags constants, so a one-octet bit string is padded with
            // false to 16 entries.
            result.pwdFlags = parseFlag(flags, AuthenticationObjectTypeAttributes.PasswordFlags.values().length);
        } catch (Exception ignored) {
        }

        // pwdType
        try {
            // An ENUMERATED value past the last PasswordType constant gives null, but the element
            // is still consumed.
            result.pwdType = parseEnumerated(typeAttributes.getObjectAt(index), AuthenticationObjectTypeAttributes.PasswordType.class);
            index++;
        } catch (Exception ignored) {
        }

        // minLength
        try {
            ASN1Integer v = parseInteger(typeAttributes.getObjectAt(index));
            index++;
            result.minLength = v.intValueExact();
        } catch (Exception ignored) {
        }

        // storedLength
        try {
            ASN1Integer v = parseInteger(typeAttributes.getObjectAt(index));
            index++;
            result.storedLength = v.intValueExact();
        } catch (Exception ignored) {
        }

        // maxLength
        try {
            ASN1Integer v = parseInteger(typeAttributes.getObjectAt(index));
            index++;
            result.maxLength = v.intValueExact();
        } catch (Exception ignored) {
        }

        // pwdReference
        try {
            // An octet-string reference becomes the byte[]. An integer reference is consumed too,
            // but its Integer fails the byte[] cast, so pwdReference stays null.
            Object ref = parseReference(typeAttributes.getObjectAt(index));
            index++;
            result.pwdReference = (byte[]) ref;
        } catch (Exception ignored) {
        }

        // padChar
        try {
            ASN1OctetString v = parseOctetString(typeAttributes.getObjectAt(index));
            index++;
            // Only the first octet is kept. An empty octet string throws after the index has
            // advanced, which leaves padChar null.
            result.padChar = v.getOctets()[0];
        } catch (Exception ignored) {
        }

        // path
        try {
            // Accepts either a bare octet string or a (possibly tagged) sequence holding one; the
            // index moves only when no exception escapes. A path that EIDUtils cannot decode is
            // stored as null.
            result.path = parseEfidOrPath(typeAttributes.getObjectAt(index));
            index++;
        } catch (Exception ignored) {
        }


        return result;
    }

    /**
     * Only the DER and DL concrete bit-string classes are accepted. Anything else throws
     * ClassCastException, which every caller treats as "field absent".
     */
    public static ASN1BitString parseBitString(ASN1Encodable object) {
        if (object instanceof DERBitString || object instanceof DLBitString) {
            return (ASN1BitString) object;
        }
        throw new ClassCastException();
    }

    /**
     * Plain cast; a non-boolean element throws ClassCastException, and callers use that to skip
     * the field.
     */
    private static ASN1Boolean parseBoolean(ASN1Encodable value) {
        return (ASN1Boolean) value;
    }

    /**
     * Decodes the card's info sequence in field order. The label has a fallback form,
     * supportedAlgorithms is decoded entry by entry, and one element before preferredLanguage may
     * be stepped over unread.
     */
    public static CIAInfoData parseCIAInfo(DLSequence attributes) {
        CIAInfoData result = new CIAInfoData();
        int index = 0;

        // version
        try {
            ASN1Integer version = parseInteger(attributes.getObjectAt(index));
            index++;
            // Reads through the BigInteger value; a version outside int range throws after the
            // index moved, so version stays null.
            result.version = version.getValue().intValueExact();
        } catch (Exception ignored) {
        }

        // serialNumber
        try {
            ASN1OctetString serialNumber = parseOctetString(attributes.getObjectAt(index));
            index++;
            result.serialNumber = serialNumber.getOctets();
        } catch (Exception ignored) {
        }

        // manufacturerID
        try {
            // Only a UTF8String is accepted here, because parseLabel casts to DERUTF8String.
            ASN1String manufacturerID = parseLabel(attributes.getObjectAt(index));
            index++;
            result.manufacturerID = manufacturerID.getString();
        } catch (Exception ignored) {
        }


        // label
        try {
            // The label is tried first as a UTF8String.
            ASN1String label = parseLabel(attributes.getObjectAt(index)); /// <- might be a string or byte string
            index++;
            result.label = label.getString();
        } catch (Exception ignored) {
            // Fallback when the label is not a UTF8String: a tagged object wrapping a DER octet
            // string, whose bytes are decoded as UTF-8. If both forms fail, the index is unchanged
            // for the flags field.
            try {
                ASN1TaggedObject label = (ASN1TaggedObject) attributes.getObjectAt(index);
                index++;
                result.label = new String(((DEROctetString) label.getBaseObject()).getOctets(), StandardCharsets.UTF_8);
            } catch (Exception ignored2) {
            }
        }

        // flags
        try {
            ASN1BitString flags = parseBitString(attributes.getObjectAt(index));
            index++;
            // Sized to the four CardFlags constants.
            result.cardflags = parseFlag(flags, CIAInfoData.CardFlags.values().length);
        } catch (Exception ignored) {
        }

        // supportedAlgorithms
        try {
            // Each entry is decoded on its own. parseAlgorithmInfo already absorbs field errors,
            // so an entry is skipped mainly when it is not a sequence; it is logged, and finishArr
            // trims the unused slots. For example, three entries with a non-sequence in the middle
            // give a 2-element array.
            DLSequence seq = parseSeq(attributes.getObjectAt(index));
            index++;

            AlgorithmInfo[] supportedAlgorithms = new AlgorithmInfo[seq.size()];
            int i = 0;
            for (ASN1Encodable alg : seq) {
                try {
                    supportedAlgorithms[i] = parseAlgorithmInfo(parseSeq(alg));
                    i++;
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Error parsing algorithm " + alg, e);
                }
            }
            result.supportedAlgorithms = ASNParseUtils.finishArr(supportedAlgorithms, i);
        } catch (Exception ignored) {
        }

        // issuerId
        try {
            ASN1String issuerId = parseLabel(attributes.getObjectAt(index));
            index++;
            result.issuerId = issuerId.getString();
        } catch (Exception ignored) {
        }


        // holderId
        try {
            ASN1String holderId = parseLabel(attributes.getObjectAt(index));
            index++;
            result.holderId = holderId.getString();
        } catch (Exception ignored) {
        }



        // lastUpdate

        try {
            // Whatever element sits here that is not an ASN1String is stepped over without
            // decoding, so a following PrintableString can still be read as preferredLanguage. A
            // string element is left in place, and an index past the end throws and is caught.
            if (!(attributes.getObjectAt(index) instanceof ASN1String)) {
                logger.info("Skipping something that looks like it might be LastUpdate " + attributes.getObjectAt(index));
                index++;
            }
        } catch (Exception ignored) {
        }

        // preferredLanguage
        try {
            // Only a DERPrintableString is accepted, so a UTF8String at this position leaves
            // preferredLanguage null.
            ASN1String preferredLanguage = parsePrintableString(attributes.getObjectAt(index));
            index++;
            result.preferredLanguage = preferredLanguage.getString();
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Decodes label, flags, authId, userConsent and access rules in that order, each skipped when
     * its element has the wrong type.
     */
    public static CommonObjectAttributes parseCommonAttributes(DLSequence commonObjectAttributes) {
        CommonObjectAttributes result = new CommonObjectAttributes();
        int index = 0;

        // label
        try {
            ASN1String label = parseLabel(commonObjectAttributes.getObjectAt(index));
            index++;
            result.label = label.getString();
        } catch (Exception ignored) {
        }

        // flags
        try {
            ASN1BitString flags = parseBitString(commonObjectAttributes.getObjectAt(index));
            index++;
            // Sized to the three CommonObjectFlags constants.
            result.flags = parseFlag(flags, CommonObjectAttributes.CommonObjectFlags.values().length);
        } catch (Exception ignored) {
        }

        // authId
        try {
            result.authId = parseIdentifier(commonObjectAttributes.getObjectAt(index));
            index++;
        } catch (Exception ignored) {
        }

        // userConsent
        try {
            // The index advances only after intValueExact succeeds. An integer outside int range
            // is therefore not consumed, and the following sequence read then fails on that same
            // integer.
            result.userConsent = parseInteger(commonObjectAttributes.getObjectAt(index)).intValueExact();
            index++;
        } catch (Exception ignored) {
        }

        // accessControlRules
        try {
            // The rules container may be tagged; parseSeq unwraps one tag level. Elements that are
            // not octet strings are ignored, and each later octet string overwrites the earlier
            // value.
            DLSequence accessControlRules = parseSeq(commonObjectAttributes.getObjectAt(index));
            index++;

            // Keeps the last entry which can be mapped to an auth ID
            for (ASN1Encodable obj : accessControlRules) {
                try {
                    result.securityConditionAuthId = parseIdentifier(obj);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Reads id and authority; the identifier sequence is only checked and stepped past.
     */
    public static CommonCertificateAttributes parseCommonCertificateAttributes(DLSequence commonAttributes) {
        //        CommonCertificateAttributes :: = SEQUENCE {
        //            id                               Identifier OPTIONAL,
        //            authority                        BOOLEAN OPTIONAL,
        //            identifier                       CredentialIdentifier OPTIONAL
        //    }

        CommonCertificateAttributes result = new CommonCertificateAttributes();
        int index = 0;

        // id
        try {
            result.id = parseIdentifier(commonAttributes.getObjectAt(index));
            index++;
        } catch (Exception ignored) {
        }

        // authority
        try {
            ASN1Boolean auth = parseBoolean(commonAttributes.getObjectAt(index));
            index++;
            // authority is a primitive boolean, so it reads false both when the field is absent
            // and when it is encoded FALSE.
            result.authority = auth.isTrue();
        } catch (Exception ignored) {
        }

        // identifier, skipped
        try {
            // Confirms a sequence at this position and discards it; nothing is stored.
            parseSeq(commonAttributes.getObjectAt(index));
            index++;
        } catch (Exception ignored) {
        }


        return result;
    }

    public static CommonPrivateKeyAttributes parseCommonPrivateKeyAttributes(DLSequence commonPrivateKeyAttributes) {
        //        CommonKeyAttributes :: = SEQUENCE {
        //            iD                               Identifier OPTIONAL,
        //            usage                            UsageFlags OPTIONAL,
        //            native                           BOOLEAN OPTIONAL,
        //            accessFlags                      AccessFlags OPTIONAL,
        //            keyReference                     KeyReference OPTIONAL,
        //            algReference                     SEQUENCE OF AlgorithmInfo OPTIONAL,
        //            userConsent                      INTEGER(0..255) OPTIONAL
        //    }
        CommonPrivateKeyAttributes result = new CommonPrivateKeyAttributes();
        int index = 0;

        return result;
    }

    /**
     * The first element must be a sequence, tagged or not, whose first element is the path octet
     * string; a bare octet string here fails parseSeq and leaves path null.
     */
    public static ECPrivateKeyTypeAttributes parseECPrivateKeyTypeAttributes(DLSequence attributes) {
        //        ECPrivateKeyTypeAttributes :: = Path { }

        ECPrivateKeyTypeAttributes result = new ECPrivateKeyTypeAttributes();
        int index = 0;
        // path
        try {
            DLSequence path = parseSeq(attributes.getObjectAt(index));
            index++;

            result.path = parseEfidOrPath(path);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Accepts both shapes: an octet string is used directly; otherwise the argument is unwrapped
     * as a sequence, tagged or not, and its first element is taken. Cast failures here propagate
     * to the caller, while a decoding failure inside EIDUtils is logged and returns null.
     */
    private static int[] parseEfidOrPath(ASN1Encodable object) {
        //    -- Each first octet of a line shall denote the type of the path
        //    -- at least one of the five types shall be present
        //    -- minimum length of the path may be defined
        //    -- maximum length of the path may be defined
        //    Path ::= SEQUENCE {
        //            path              OCTET STRING(SIZE(len))
        //            -- encoded path ([TR03112-7])
        //            -- starting under MF --   '3F00'
        //            -- relative to EF.DIR -'2F00'
        //            -- relative to application --'5000'
        //            -- ...TBD
        //    }
        //
        //    EFidOrPath ::= CHOICE {
        //            efidPath    Path,
        //            efidOnly    OCTET STRING(SIZE(2))
        //    }

        // We may get either of the above - instead of trying to guess which is the correct structure, handle both cases.


        ASN1OctetString str;
        if (object instanceof ASN1OctetString) {
            str = parseOctetString(object);
        } else {
            str = parseOctetString(parseSeq(object).getObjectAt(0));
        }

        try {
            return EIDUtils.parseEfidOrPath(str.getOctets());
        } catch (Exception ignored) {
            logger.warning("Failed to parse path from " + object);
            return null;
        }
    }

    /**
     * Maps an ASN.1 ENUMERATED value to the constant with that ordinal. A non-ENUMERATED element
     * throws ClassCastException from the first cast. For PasswordType, value 2 gives utf8, and
     * value 5, past its five constants, gives null with a warning.
     */
    public static <T extends Enum<T>> T parseEnumerated(ASN1Encodable object, Class<T> clazz) {
        ASN1Enumerated v = (ASN1Enumerated) object;

        T[] values = clazz.getEnumConstants();
        assert values != null;

        try {
            int index = v.intValueExact();
            if (index >= values.length) {
                logger.warning("Unsupported enum value, " + index + " (supported length " + values.length + ")");
                return null;
            }
            return values[v.intValueExact()];
        } catch (ArithmeticException ignored) {
            logger.log(Level.WARNING, "Overflow in enum", ignored);
            return null;
        }
    }

    /**
     * Turns the bit string's octets into booleans through a BitArray over all 8 bits of each
     * octet; pad bits are only logged. copyOf then fits the result to the enum size: for
     * fieldLength 3 only the first three entries remain, and for a larger fieldLength the tail is
     * filled with false.
     */
    private static boolean[] parseFlag(ASN1BitString flag, int fieldLength) {
        try {
            byte[] bytes = flag.getBytes();
            BitArray a = new BitArray(8 * bytes.length, bytes);
            boolean[] ret = a.toBooleanArray();

            logger.finest(String.format("Flag flag %s, padBits %s, %s -> %s",
                    flag, flag.getPadBits(),
                    toHexString(flag.intValue()),
                    Arrays.toString(ret)));

            return Arrays.copyOf(ret, fieldLength);
        } catch (Exception err) {
            logger.log(Level.FINE, "Error parsing flags", err);
            // Rethrown after logging so the caller's catch leaves the field unset. Precise rethrow
            // lets this compile without declaring Exception, because the try block throws no
            // checked exceptions.
            throw err;
        }
    }

    /**
     * Returns the octets of an octet string; any other type throws ClassCastException.
     */
    public static byte[] parseIdentifier(ASN1Encodable object) {
        return parseOctetString(object).getOctets();
    }

    public static ASN1Integer parseInteger(ASN1Encodable object) {
        return (ASN1Integer) object;
    }

    /**
     * Only UTF8String labels are accepted; other ASN.1 string types throw ClassCastException.
     */
    public static DERUTF8String parseLabel(ASN1Encodable object) {
        return (DERUTF8String) object;
    }

    /**
     * ASN.1 NULL maps to null, and anything else must be an instance of clazz or Class.cast throws
     * ClassCastException.
     */
    private static <T> T parseNullable(ASN1Encodable object, Class<T> clazz) {
        return object instanceof ASN1Null ? null : clazz.cast(object);
    }

    /**
     * Meant for the output of parseASN. Each DLTaggedObject holding a sequence is decoded to a
     * path and added to the list chosen by its tag number, in input order. Untagged elements and
     * elements that fail to decode are dropped silently. A path that EIDUtils could not decode is
     * still added as null.
     */
    public static ODMetadata parseODMetadata(ASN1Primitive[] contents) {
        ODMetadata result = new ODMetadata();

        for (ASN1Primitive prim : contents) {
            try {
                if (prim instanceof DLTaggedObject) {
                    // The tagged object is unwrapped to its sequence, and parseEfidOrPath then
                    // takes that sequence's first element as the path octet string.
                    DLSequence seq = parseSeq(prim);
                    int[] path = parseEfidOrPath(seq);

                    switch (((DLTaggedObject) prim).getTagNo()) {
                        case EIDConstants.CIO_PRIVATE_KEY:
                            result.privateKeys.add(path);
                            break;
                        case EIDConstants.CIO_PUBLIC_KEY:
                            result.publicKeys.add(path);
                            break;
                        case EIDConstants.CIO_TRUSTED_PUBLIC_KEY:
                            result.trustedPublicKeys.add(path);
                            break;
                        case EIDConstants.CIO_SECRET_KEY:
                            result.secretKeys.add(path);
                            break;
                        case EIDConstants.CIO_CERT:
                            result.certificates.add(path);
                            break;
                        case EIDConstants.CIO_TRUSTED_CERT:
                            result.trustedCertificates.add(path);
                            break;
                        case EIDConstants.CIO_USEFUL_CERT:
                            result.usefulCertificates.add(path);
                            break;
                        case EIDConstants.CIO_DATA_CONTAINER:
                            result.dataContainerObjects.add(path);
                            break;
                        case EIDConstants.CIO_AUTH_OBJECT:
                            result.authObjects.add(path);
                            break;
                        default:
                            // An unknown tag number is logged and the decoded path is discarded.
                            logger.warning("Unknown CIO " + ((DLTaggedObject) prim).getTagNo());
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    private static ASN1ObjectIdentifier parseObjectIdentifier(ASN1Encodable object) {
        return (ASN1ObjectIdentifier) object;
    }

    public static ASN1OctetString parseOctetString(ASN1Encodable object) {
        return (ASN1OctetString) object;
    }

    /**
     * Only a DERPrintableString passes this cast.
     */
    private static ASN1String parsePrintableString(ASN1Encodable object) {
        return (DERPrintableString) object;
    }

    /**
     * Decodes iD, usage, native, accessFlags and keyReference in order; algReference is not read.
     */
    public static PrivateKeyClassAttributes parsePrivateKeyClassAttributes(DLSequence classAttributes) {
        //        PrivateKeyClassAttributes:: = SEQUENCE {
        //            iD                               Identifier OPTIONAL,
        //            usage                            UsageFlags OPTIONAL,
        //            native                           BOOLEAN OPTIONAL,
        //            accessFlags                      AccessFlags OPTIONAL,
        //            keyReference                     KeyReference OPTIONAL,
        //            algReference                     SEQUENCE OF AlgorithmInfo OPTIONAL
        //    }

        PrivateKeyClassAttributes result = new PrivateKeyClassAttributes();
        int index = 0;

        // iD
        try {
            result.id = parseIdentifier(classAttributes.getObjectAt(index));
            index++;
        } catch (Exception ignored) {
        }


        // usage
        try {
            ASN1BitString usage = parseBitString(classAttributes.getObjectAt(index));
            index++;
            // Sized to the ten KeyUsageFlags constants.
            result.usage = parseFlag(usage, KeyUsageFlags.values().length);
        } catch (Exception ignored) {
        }

        // native, skipped
        try {
            // Confirms a BOOLEAN at this position and steps over it; its value is not kept.
            parseBoolean(classAttributes.getObjectAt(index));
            index++;
        } catch (Exception ignored) {
        }

        // accessFlags
        try {
            ASN1BitString access = parseBitString(classAttributes.getObjectAt(index));
            index++;
            // Sized to the five KeyAccessFlags constants.
            result.accessFlags = parseFlag(access, PrivateKeyClassAttributes.KeyAccessFlags.values().length);
        } catch (Exception ignored) {
        }

        // keyReference
        try {
            // An integer reference yields the Integer. An octet-string reference is consumed, but
            // its byte[] fails the Integer cast, leaving keyReference null.
            Object keyReference = parseReference(classAttributes.getObjectAt(index));
            index++;
            result.keyReference = (Integer) keyReference;
        } catch (Exception ignored) {
        }


        return result;
    }

    /**
     * Same layout as the EC variant: the first element must be a sequence wrapping the path octet
     * string.
     */
    public static RSAPrivateKeyTypeAttributes parseRSAPrivateKeyTypeAttributes(DLSequence attributes) {
//        RSAPrivateKeyTypeAttributes :: = Path { }
        RSAPrivateKeyTypeAttributes result = new RSAPrivateKeyTypeAttributes();

        int index = 0;

        // path
        try {
            DLSequence path = parseSeq(attributes.getObjectAt(index));
            index++;

            result.path = parseEfidOrPath(path);
        } catch (Exception ignored) {

        }


        return result;
    }

    /**
     * Peels any number of DLTaggedObject layers, then returns byte[] for an octet string or
     * Integer for an integer, so callers cast to the form they expect. An integer outside int
     * range returns null. Any other type throws ClassCastException, which callers read as
     * "absent".
     */
    public static Object parseReference(ASN1Encodable object) {
        if (object instanceof DLTaggedObject) {
            return parseReference(((DLTaggedObject) object).getBaseObject());
        }

        if (object instanceof ASN1OctetString) {
            return parseOctetString(object).getOctets();
        }

        if (object instanceof ASN1Integer) {
            try {
                return parseInteger(object).intValueExact();
            } catch (ArithmeticException err) {
                logger.log(Level.SEVERE, "Reference overflow", err);
                return null;
            }
        }

        logger.fine(String.format("Invalid reference class %s (class %s)",
                object, object.getClass()));
        throw new ClassCastException("Invalid reference class " + object.getClass());
    }

    /**
     * Unwraps one level of any ASN1TaggedObject, explicit or implicit, and then requires a
     * DLSequence; other ASN1Sequence subclasses throw ClassCastException.
     */
    private static DLSequence parseSeq(ASN1Encodable obj) {
        if (obj instanceof ASN1TaggedObject) {
            return (DLSequence) ((ASN1TaggedObject) obj).getBaseObject();
        } else {
            return (DLSequence) obj;
        }
    }

    /**
     * The first element must be a sequence, optionally tagged, holding the path octet string; the
     * decoded path becomes value.
     */
    public static X509CertificateAttributes parseX509CertificateAttributes(DLSequence attributes) {
//        X509CertificateAttributes :: = Path { }

        X509CertificateAttributes result = new X509CertificateAttributes();
        int index = 0;

        // value
        try {
            DLSequence value = parseSeq(attributes.getObjectAt(index));
            index++;

            result.value = parseEfidOrPath(value);
        } catch (Exception ignored) {
        }

        return result;
    }


    /**
     * Public twin of parseSeq with the same one-level tag unwrap and DLSequence requirement.
     */
    public static DLSequence toSeq(ASN1Encodable obj) {
        if (obj instanceof ASN1TaggedObject) {
            return (DLSequence) ((ASN1TaggedObject) obj).getBaseObject();
        } else {
            return (DLSequence) obj;
        }
    }



    // *****************************************                          *****************************************
    // *****************************************        BEGIN OBJECTS     *****************************************
    // *****************************************                          *****************************************



    public static class AlgorithmInfo {
        /**
         * Null when the field is absent, when it is an octet string, or when the integer overflows
         * int.
         */
        private Integer reference;
        /**
         * Stays 0 when absent; toString hands it to PKCS11Mechanism.name.
         */
        private int algorithm;
        private byte[] parameters;
        /**
         * Indexed by Operations ordinal. When it is null, every getSupportedOperation call returns
         * false and getSupportedOperations returns an empty array.
         */
        private boolean[] supportedOperations;
        private String objectIdentifier;

        /**
         * Used by parseAlgorithmInfo, which then sets the fields directly.
         */
        private AlgorithmInfo() {
        }

        /**
         * Stores the given arrays as they are, without copying them.
         */
        public AlgorithmInfo(Integer reference, int algorithm, byte[] parameters, boolean[] supportedOperations, String objectIdentifier) {
            this.reference = reference;
            this.algorithm = algorithm;
            this.parameters = parameters;
            this.supportedOperations = supportedOperations;
            this.objectIdentifier = objectIdentifier;
        }

        public int getAlgorithm() {
            return algorithm;
        }

        public String getObjectIdentifier() {
            return objectIdentifier;
        }

        public byte[] getParameters() {
            return parameters;
        }

        @Deprecated
        public Integer getReference() {
            return reference;
        }

        public boolean getSupportedOperation(Operations flag) {
            return flag(supportedOperations, flag.ordinal());
        }

        /**
         * Lists the operations whose bits are set, in enum order.
         */
        public Operations[] getSupportedOperations() {
            return flagArr(Operations.class, this::getSupportedOperation);
        }

        @Override
        public String toString() {
            return "AlgorithmInfo{" +
                    "algorithm=" + PKCS11Mechanism.name(algorithm) +
                    ", reference=" + reference +
                    ", parameters=" + toHexString(parameters) +
                    ", supportedOperations=" + Arrays.toString(getSupportedOperations()) +
                    ", objectIdentifier=" + getObjectIdentifier() +
                    '}';
        }

        /**
         * Each constant's ordinal is its bit position in the decoded bit string, so reordering the
         * constants changes which bit each name reads.
         */
        public enum Operations {
            compute_checksum,
            compute_signature,
            verify_checksum,
            verify_signature,
            encipher,
            decipher,
            hash,
            generate_key,
            derive_key

        }
    }

    public static final class AuthenticationObjectClassAttributes {
        private byte[] authId;

        public byte[] getAuthId() {
            return authId;
        }
    }

    /**
     * Lengths stay 0 when absent; padChar is a boxed Byte so that a missing pad character can be
     * told apart as null.
     */
    public static final class AuthenticationObjectTypeAttributes {
        private boolean[] pwdFlags;
        private PasswordType pwdType;
        private int minLength;
        private int storedLength;
        private int maxLength;
        private byte[] pwdReference;
        private Byte padChar;
        /**
         * Path decoded by EIDUtils; null when absent or undecodable.
         */
        private int[] path;

        public int getMaxLength() {
            return maxLength;
        }

        public int getMinLength() {
            return minLength;
        }

        public Byte getPadChar() {
            return padChar;
        }

        public int[] getPath() {
            return path;
        }

        public boolean getPwdFlag(PasswordFlags flag) {
            return flag(pwdFlags, flag.ordinal());
        }

        public PasswordFlags[] getPwdFlags() {
            return flagArr(PasswordFlags.class, this::getPwdFlag);
        }

        public byte[] getPwdReference() {
            return pwdReference;
        }

        public PasswordType getPwdType() {
            return pwdType;
        }

        public int getStoredLength() {
            return storedLength;
        }

        @Override
        public String toString() {
            return "AuthenticationObjectTypeAttributes{" +
                    "pwdType=" + pwdType +
                    ", pwdFlags=" + Arrays.toString(getPwdFlags()) +
                    ", minLength=" + minLength +
                    ", storedLength=" + storedLength +
                    ", maxLength=" + maxLength +
                    ", pwdReference=" + toHexString(pwdReference) +
                    ", padChar=" + padChar +
                    '}';
        }

        /**
         * The ordinal is the bit index. With 16 constants, parseFlag yields exactly 16 booleans
         * for this field.
         */
        public enum PasswordFlags {
            case_sensitive,
            local,
            change_disabled,
            unblock_disabled,
            initialized,
            needs_padding,
            unblockingPassword,
            soPassword,
            disable_allowed,
            integrity_protected,
            confidentiality_protected,
            exchangeRefData,
            resetRetryCounter1,
            resetRetryCounter2,
            context_dependent,
            multiStepProtocol,
        }

        /**
         * The ordinal is the ENUMERATED value, so only values 0 to 4 map to a constant.
         */
        public enum PasswordType {
            bcd,
            ascii_numeric,
            utf8,
            half_nibble_bcd,
            iso9564_1,
        }
    }

    public static class CIAInfoData {
        private String issuerId;
        private String holderId;
        private String preferredLanguage;

        /**
         * Boxed so that an absent version stays null rather than 0.
         */
        private Integer version;
        private byte[] serialNumber;
        private String manufacturerID;
        private String label;
        /**
         * Raw decoded bits indexed by CardFlags ordinal; four entries when present, null when
         * absent.
         */
        private boolean[] cardflags;

        private AlgorithmInfo[] supportedAlgorithms;

        private CIAInfoData() {
        }

        public CIAInfoData(String issuerId, String holderId, String preferredLanguage, Integer version, byte[] serialNumber, String manufacturerID, String label, boolean[] cardflags, AlgorithmInfo[] supportedAlgorithms) {
            this.issuerId = issuerId;
            this.holderId = holderId;
            this.preferredLanguage = preferredLanguage;
            this.version = version;
            this.serialNumber = serialNumber;
            this.manufacturerID = manufacturerID;
            this.label = label;
            this.cardflags = cardflags;
            this.supportedAlgorithms = supportedAlgorithms;
        }

        private boolean getCardFlag(CardFlags flag) {
            return flag(cardflags, flag.ordinal());
        }

        public CIAInfoData.CardFlags[] getCardFlags() {
            return flagArr(CIAInfoData.CardFlags.class, this::getCardFlag);
        }

        /**
         * Returns the internal array itself, so changes by the caller show up in this object.
         */
        public boolean[] getRawCardFlags() {
            return cardflags;
        }

        public String getHolderId() {
            return holderId;
        }

        public String getIssuerId() {
            return issuerId;
        }

        public String getLabel() {
            return label;
        }

        public String getManufacturerID() {
            return manufacturerID;
        }

        public String getPreferredLanguage() {
            return preferredLanguage;
        }

        public byte[] getSerialNumber() {
            return serialNumber;
        }

        public AlgorithmInfo[] getSupportedAlgorithms() {
            return supportedAlgorithms;
        }

        public Integer getVersion() {
            return version;
        }

        @Override
        public String toString() {
            // Prints the flags twice: as raw booleans and as the set CardFlags names.
            return "CIAInfoData{" +
                    "version=" + version +
                    ", serialNumber=" + toHexString(serialNumber) +
                    ", manufacturerID='" + manufacturerID + '\'' +
                    ", label='" + label + '\'' +
                    ", cardflags=" + Arrays.toString(cardflags) +
                    ", supportedAlgorithms=" + Arrays.toString(supportedAlgorithms) +
                    ", cardFlags=" + Arrays.toString(getCardFlags()) +
                    '}';
        }

        /**
         * Four constants, so parseFlag keeps the first four bits of the card flags.
         */
        public enum CardFlags {
            readonly,
            @SuppressWarnings("unused")
            authRequired,
            @SuppressWarnings("unused")
            prnGeneration,
            @SuppressWarnings("unused")
            reserved,
        }
    }

    public static final class CommonCertificateAttributes {
        private byte[] id;
        /**
         * Primitive, so an absent authority field reads as false.
         */
        private boolean authority;

        public byte[] getId() {
            return id;
        }

        public boolean isAuthority() {
            return authority;
        }

        @Override
        public String toString() {
            return "CommonCertificateAttributes{" +
                    "id=" + toHexString(id) +
                    ", authority=" + authority +
                    '}';
        }

        public static final class CredentialIdentifier {

        }

        public static final class CertHash {

        }
    }

    public static final class CommonObjectAttributes {
        private String label;
        private boolean[] flags;
        private byte[] authId;
        /**
         * Boxed so that an absent or out-of-range userConsent stays null.
         */
        private Integer userConsent;
        /**
         * Octet-string value of the last access-rule element that decoded as one.
         */
        private byte[] securityConditionAuthId;

        private CommonObjectAttributes() {
        }

        public byte[] getAuthId() {
            return authId;
        }

        public boolean getFlag(CommonObjectFlags flag) {
            return flag(flags, flag.ordinal());
        }

        public CommonObjectFlags[] getFlags() {
            return flagArr(CommonObjectFlags.class, this::getFlag);
        }

        public String getLabel() {
            return label;
        }

        public byte[] getSecurityConditionAuthId() {
            return securityConditionAuthId;
        }

        public Integer getUserConsent() {
            return userConsent;
        }

        @Override
        public String toString() {
            return "CommonObjectAttributes{" +
                    "label='" + label + '\'' +
                    ", flags=" + Arrays.toString(getFlags()) +
                    ", authId=" + Arrays.toString(authId) +
                    ", userConsent=" + userConsent +
                    ", securityConditionAuthId=" + Arrays.toString(securityConditionAuthId) +
                    '}';
        }

        /**
         * Ordinals give the bit positions; three constants mean only three bits are kept.
         */
        public enum CommonObjectFlags {
            PRIVATE,
            MODIFIABLE,
            INTERNAL,
        }
    }

    public static class CommonPrivateKeyAttributes {

    }

    /**
     * Inherits the package-private path field, which the EC parser sets directly.
     */
    public static final class ECPrivateKeyTypeAttributes extends PrivateKeyTypeAttributes {
        @Override
        public String toString() {
            return "ECPrivateKeyTypeAttributes{" +
                    "path=" + toHexString(getPath()) +
                    '}';
        }
    }

    public static final class PrivateKeyClassAttributes {
        private boolean[] accessFlags;
        private Integer keyReference;
        private byte[] id;
        private boolean[] usage;


        public boolean getAccess(PrivateKeyClassAttributes.KeyAccessFlags flag) {
            return flag(accessFlags, flag.ordinal());
        }

        public PrivateKeyClassAttributes.KeyAccessFlags[] getAccessFlags() {
            return flagArr(PrivateKeyClassAttributes.KeyAccessFlags.class, this::getAccess);
        }

        public byte[] getId() {
            return id;
        }

        public Integer getKeyReference() {
            return keyReference;
        }

        /**
         * The method reference resolves to the boolean getUsage(KeyUsageFlags) overload, because
         * the Function needs a one-argument method.
         */
        public KeyUsageFlags[] getUsage() {
            return flagArr(KeyUsageFlags.class, this::getUsage);
        }

        public boolean getUsage(KeyUsageFlags flag) {
            return flag(usage, flag.ordinal());
        }

        @Override
        public String toString() {
            return "PrivateKeyClassAttributes{" +
                    "accessFlags=" + Arrays.toString(accessFlags) +
                    ", keyReference=" + keyReference +
                    ", id=" + toHexString(id) +
                    ", usage=" + Arrays.toString(usage) +
                    '}';
        }

        /**
         * Five constants, so parseFlag keeps the first five access bits.
         */
        public enum KeyAccessFlags {
            sensitive,
            extractable,
            alwaysSensitive,
            neverExtractable,
            @SuppressWarnings("unused")
            cardGenerated,
        }

    }

    public static final class RSAPrivateKeyTypeAttributes extends PrivateKeyTypeAttributes {
        @Override
        public String toString() {
            return "RSAPrivateKeyTypeAttributes{" +
                    "path=" + toHexString(getPath()) +
                    '}';
        }
    }

    /**
     * Shared base for the RSA and EC key type holders; path is null when the element is missing or
     * cannot be decoded.
     */
    private abstract static class PrivateKeyTypeAttributes {
        int[] path;

        public int[] getPath() {
            return path;
        }
    }

    /**
     * The ordinal is the bit position in the usage bit string; ten constants mean parseFlag keeps
     * ten booleans.
     */
    public enum KeyUsageFlags {
        encipher,
        decipher,
        sign,
        signRecover,
        keyEncipher,
        keyDecipher,
        verify,
        verifyRecover,
        derive,
        nonRepudiation,
    }

    public static final class X509CertificateAttributes {
        //        X509CertificateAttributes :: = Path { }
        private int[] value;

        public int[] getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "X509CertificateAttributes{" +
                    "value=" + Arrays.toString(value) +
                    '}';
        }
    }

    /**
     * One record from parseTLV: a single type byte and the value bytes, stored as passed.
     */
    public static class TLV {
        private final byte type;
        private final byte[] value;

        public TLV(byte type, byte[] payload) {
            this.type = type;
            this.value = payload;
        }

        public byte getType() {
            return type;
        }

        public byte[] getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "{0x" + toHexString(type).toUpperCase() + "=0x" + toHexString(value) + "}";
        }
    }

    /**
     * Each record is one type byte, one unsigned length byte, then that many value bytes. For
     * example, 01 02 AA BB 02 01 CC gives {01=AABB} and {02=CC}: the first record ends at offset
     * 4, and the second ends exactly at the payload's end, which stops the loop. An empty payload
     * returns an empty array.
     */
    public static TLV[] parseTLV(byte[] payload) throws CardException {
        if (payload.length == 0) {
            return new TLV[0];
        }

        int i = 0;
        try {
            List<TLV> result = new ArrayList<>();

            while (true) {
                byte type = payload[i++];
                // Masking makes lengths 0x80 to 0xFE positive 128 to 254 instead of negative
                // bytes.
                int length = payload[i++] & 0xFF;

                // A length of 0xFF ends parsing. That record is not added, and any bytes after it
                // are ignored.
                if (length == 0xFF) {
                    // Length FF marks the end of the data
                    logger.warning("Length FF found at index " + i + ", breaking");
                } else {
                    byte[] data = new byte[length];
                    for (int j = 0; j < length; j++) {
                        data[j] = payload[i++];
                    }

                    result.add(new TLV(type, data));

                    // Looping continues only while unread bytes remain, so a payload that ends
                    // exactly after a record finishes cleanly.
                    if (i != payload.length) {
                        continue;
                    }
                }
                break;
            }

            return result.toArray(TLV[]::new);
        } catch (ArrayIndexOutOfBoundsException | NegativeArraySizeException err) {
            logger.severe(toHexString(payload));
            logger.severe("Error at index " + i);

            throw new EIDException("Malformed TLV payload", err);
        }
    }

    /**
     * Paths grouped by object-directory tag, filled by parseODMetadata in the order the entries
     * appear. An entry may be null when its path could not be decoded.
     */
    public static class ODMetadata {
        private final List<int[]> privateKeys = new ArrayList<>();
        private final List<int[]> publicKeys = new ArrayList<>();
        private final List<int[]> trustedPublicKeys = new ArrayList<>();
        private final List<int[]> secretKeys = new ArrayList<>();
        private final List<int[]> certificates = new ArrayList<>();
        private final List<int[]> trustedCertificates = new ArrayList<>();
        private final List<int[]> dataContainerObjects = new ArrayList<>();
        private final List<int[]> usefulCertificates = new ArrayList<>();
        /**
         * The lists are final and only filled by the enclosing class; the list getters return
         * unmodifiable views, but the int[] paths inside them are shared.
         */
        private final List<int[]> authObjects = new ArrayList<>();

        /**
         * Returns the i-th path, or null when i is at or past the list size.
         */
        public int[] getAuthObject(int i) {
            return get(authObjects, i);
        }

        public List<int[]> getAuthObjects() {
            return Collections.unmodifiableList(authObjects);
        }

        public int[] getCertificate(int i) {
            return get(certificates, i);
        }

        public List<int[]> getCertificates() {
            return Collections.unmodifiableList(certificates);
        }

        public int[] getDataContainerObject(int i) {
            return get(dataContainerObjects, i);
        }

        public List<int[]> getDataContainerObjects() {
            return Collections.unmodifiableList(dataContainerObjects);
        }

        public int[] getPrivateKey(int i) {
            return get(privateKeys, i);
        }

        public List<int[]> getPrivateKeys() {
            return Collections.unmodifiableList(privateKeys);
        }

        public int[] getPublicKey(int i) {
            return get(publicKeys, i);
        }

        public List<int[]> getPublicKeys() {
            return Collections.unmodifiableList(publicKeys);
        }

        public int[] getSecretKey(int i) {
            return get(secretKeys, i);
        }

        public List<int[]> getSecretKeys() {
            return Collections.unmodifiableList(secretKeys);
        }

        public int[] getTrustedCertificate(int i) {
            return get(trustedCertificates, i);
        }

        public List<int[]> getTrustedCertificates() {
            return Collections.unmodifiableList(trustedCertificates);
        }

        public int[] getTrustedPublicKey(int i) {
            return get(trustedPublicKeys, i);
        }

        public List<int[]> getTrustedPublicKeys() {
            return Collections.unmodifiableList(trustedPublicKeys);
        }

        public int[] getUsefulCertificate(int i) {
            return get(usefulCertificates, i);
        }

        public List<int[]> getUsefulCertificates() {
            return Collections.unmodifiableList(usefulCertificates);
        }
    }
}
