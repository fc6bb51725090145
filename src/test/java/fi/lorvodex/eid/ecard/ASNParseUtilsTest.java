/*
 * Builds PKCS#15 structures with Bouncy Castle DER classes, encodes them to bytes and reads them
 * back through ASNParseUtils.parseASN and the parsers built on it. The cases cover key usage and
 * access flags in bit string order, common attributes with and without the optional userConsent,
 * object directory paths with padding, a PIN authentication object, CIAInfo with a tagged label
 * and algorithm list, and file control parameters read as simple TLV.
 */
package fi.lorvodex.eid.ecard;

import fi.lorvodex.eid.ecard.ASNParseUtils.AuthenticationObjectTypeAttributes.PasswordFlags;
import fi.lorvodex.eid.ecard.ASNParseUtils.AuthenticationObjectTypeAttributes.PasswordType;
import fi.lorvodex.eid.ecard.ASNParseUtils.PrivateKeyClassAttributes.KeyAccessFlags;
import fi.lorvodex.eid.ecard.exceptions.EIDException;
import fi.lorvodex.eid.ecard.impl.DefaultSigningService;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLSequence;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * PKCS#15 structures as a card stores them, parsed as the signing service parses them
 */
class ASNParseUtilsTest {

    private static DERSequence seq(ASN1Encodable... elements) {
        return new DERSequence(elements);
    }

    /**
     * A path is an octet string of concatenated two-byte file IDs wrapped in a sequence.
     */
    private static DERSequence path(String hex) {
        return seq(new DEROctetString(EIDUtils.decodeHexString(hex)));
    }

    /**
     * Encodes and parses again, so the parsers see the objects parseASN yields rather than the DER
     * objects built here. Only the first top-level object is used, and the cast fails if it is not
     * a sequence.
     */
    private static DLSequence parse(ASN1Encodable object) throws Exception {
        return (DLSequence) ASNParseUtils.parseASN(object.toASN1Primitive().getEncoded())[0];
    }

    @Test
    void keyFlagsAreReadInBitStringOrder() throws Exception {
        ASNParseUtils.PrivateKeyClassAttributes key = ASNParseUtils.parsePrivateKeyClassAttributes(parse(seq(
                new DEROctetString(new byte[]{0x45}),
                new DERBitString(new byte[]{0x20, 0x40}, 6), // sign and nonRepudiation
                new DERBitString(new byte[]{(byte) 0xB8}, 3),
                new ASN1Integer(2))));

        // 0x20 0x40 with 6 unused bits is a 10-bit string: 0x20 sets bit 2 and 0x40 in the second
        // byte sets bit 9. Flags are expected in ascending bit order.
        assertArrayEquals(new ASNParseUtils.KeyUsageFlags[]{ASNParseUtils.KeyUsageFlags.sign, ASNParseUtils.KeyUsageFlags.nonRepudiation},
                key.getUsage());
        // 0xB8 with 3 unused bits is the 5-bit string 10111, so bits 0, 2, 3 and 4 give these four
        // flags.
        assertArrayEquals(new KeyAccessFlags[]{KeyAccessFlags.sensitive, KeyAccessFlags.alwaysSensitive,
                KeyAccessFlags.neverExtractable, KeyAccessFlags.cardGenerated}, key.getAccessFlags());
        assertEquals(2, key.getKeyReference());
        assertArrayEquals(new byte[]{0x45}, key.getId());
    }

    @Test
    void commonObjectAttributesWithAndWithoutUserConsent() throws Exception {
        DERSequence rules = seq(new DEROctetString(new byte[]{2}));
        // Label, one-bit flags, authId 1, then the access control rules whose octet string holds
        // the security condition's authId.
        ASNParseUtils.CommonObjectAttributes withoutConsent = ASNParseUtils.parseCommonAttributes(parse(seq(
                new DERUTF8String("key"), new DERBitString(new byte[]{(byte) 0x80}, 7), new DEROctetString(new byte[]{1}),
                rules)));
        assertArrayEquals(new byte[]{2}, withoutConsent.getSecurityConditionAuthId());
        assertNull(withoutConsent.getUserConsent());

        // The optional userConsent integer sits between the authId and the rules, and the rules
        // must still be found after it.
        ASNParseUtils.CommonObjectAttributes withConsent = ASNParseUtils.parseCommonAttributes(parse(seq(
                new DERUTF8String("key"), new DERBitString(new byte[]{(byte) 0x80}, 7), new DEROctetString(new byte[]{1}),
                new ASN1Integer(1), rules)));
        assertEquals(1, withConsent.getUserConsent());
        assertArrayEquals(new byte[]{2}, withConsent.getSecurityConditionAuthId());
    }

    @Test
    void objectDirectoryPathsLeaveOutTheMFAndSkipPadding() throws Exception {
        // A directory file as stored: [0] private key, [4] certificate and [8] auth object entries
        // written back to back.
        ByteArrayOutputStream od = new ByteArrayOutputStream();
        od.writeBytes(new DERTaggedObject(0, path("3F0050164402")).getEncoded());
        od.writeBytes(new DERTaggedObject(4, path("50164403")).getEncoded());
        od.writeBytes(new DERTaggedObject(8, path("3F00")).getEncoded());
        // Zero bytes after the entries stand for unused file space; parsing must skip them rather
        // than fail.
        od.writeBytes(new byte[]{0, 0, 0, 0});

        DefaultSigningService.OD parsed = new DefaultSigningService.OD(ASNParseUtils.parseASN(od.toByteArray()));

        // The leading 3F00 is dropped and the rest is split into two-byte file IDs.
        assertArrayEquals(new int[]{0x5016, 0x4402}, parsed.getPrivateKey(0));
        assertArrayEquals(new int[]{0x5016, 0x4403}, parsed.getCertificate(0));
        // A path of only 3F00 becomes an empty array.
        assertArrayEquals(new int[0], parsed.getAuthObject(0));
        assertEquals(1, parsed.getAllCertificates().size());
    }

    @Test
    void pinObjectOfTheAODF() throws Exception {
        // Password attributes under [1]: flags 0x4C with 2 unused bits (bits 1, 4 and 5), type 1,
        // min, stored and max lengths, an implicit [0] reference, the pad character and the path.
        SigningService.ECardAuthenticationObject pin = DefaultSigningService.ECardAuthenticationObjectImpl.parse(parse(seq(
                seq(new DERUTF8String("PIN"), new DERBitString(new byte[]{(byte) 0xC0}, 6)),
                seq(new DEROctetString(new byte[]{1})),
                new DERTaggedObject(1, seq(
                        new DERBitString(new byte[]{0x4C}, 2),
                        new ASN1Enumerated(1),
                        new ASN1Integer(4), new ASN1Integer(8), new ASN1Integer(12),
                        new DERTaggedObject(false, 0, new ASN1Integer(0x11)),
                        new DEROctetString(new byte[]{(byte) 0xFF}),
                        path("3F005016"))))));

        assertEquals("PIN", pin.getLabel());
        assertArrayEquals(new byte[]{1}, pin.getAuthId());
        assertEquals(PasswordType.ascii_numeric, pin.getPwdType());
        assertArrayEquals(new PasswordFlags[]{PasswordFlags.local, PasswordFlags.initialized, PasswordFlags.needs_padding},
                pin.getPwdFlags());
        assertEquals(4, pin.getMinLength());
        assertEquals(8, pin.getStoredLength());
        assertEquals(12, pin.getMaxLength());
        // The reference comes back as the content bytes of the integer.
        assertArrayEquals(new byte[]{0x11}, pin.getPwdReference());
        assertEquals((byte) 0xFF, pin.getPadChar());
        assertArrayEquals(new int[]{0x5016}, pin.getPath());
    }

    @Test
    void ciaInfoWithTaggedLabelAndAlgorithms() throws Exception {
        // CIAInfo with the label as an implicit [0] octet string, which must still be returned as
        // text. Each algorithm entry holds a reference, an algorithm ID, NULL parameters and an
        // operations bit string.
        ASNParseUtils.CIAInfoData info = ASNParseUtils.parseCIAInfo(parse(seq(
                new ASN1Integer(1),
                new DEROctetString(new byte[]{0x12, 0x34}),
                new DERUTF8String("maker"),
                new DERTaggedObject(false, 0, new DEROctetString("card label".getBytes())),
                new DERBitString(new byte[]{(byte) 0x80}, 7),
                new DERTaggedObject(false, 2, seq(
                        seq(new ASN1Integer(1), new ASN1Integer(0x40), DERNull.INSTANCE, new DERBitString(new byte[]{0x40}, 6)),
                        seq(new ASN1Integer(2), new ASN1Integer(0x1044), DERNull.INSTANCE, new DERBitString(new byte[]{(byte) 0x80}, 7)))))));

        assertEquals(1, info.getVersion());
        assertArrayEquals(new byte[]{0x12, 0x34}, info.getSerialNumber());
        assertEquals("maker", info.getManufacturerID());
        assertEquals("card label", info.getLabel());
        assertArrayEquals(new ASNParseUtils.CIAInfoData.CardFlags[]{ASNParseUtils.CIAInfoData.CardFlags.readonly}, info.getCardFlags());

        ASNParseUtils.AlgorithmInfo[] algorithms = info.getSupportedAlgorithms();
        assertEquals(2, algorithms.length);
        assertEquals(SupportedAlgorithm.SHA256.RSA, SupportedAlgorithm.getAlgorithm(algorithms[0].getAlgorithm()));
        // The first entry's operations (0x40 with 6 unused bits) set only bit 1 and the second's
        // (0x80 with 7) only bit 0, so compute_signature is read from bit 1.
        assertTrue(algorithms[0].getSupportedOperation(ASNParseUtils.AlgorithmInfo.Operations.compute_signature));
        assertFalse(algorithms[1].getSupportedOperation(ASNParseUtils.AlgorithmInfo.Operations.compute_signature));
    }

    @Test
    void fileControlParameters() throws Exception {
        // 80 02 0123 is the file length, 82 01 01 the descriptor marking an EF, and 83 02 5032 the
        // file ID.
        CardClient.FCP ef = new CardClient.FCP(ASNParseUtils.parseTLV(EIDUtils.decodeHexString("8002012382010183025032")));
        assertEquals(0x0123, ef.getFileLength());
        assertEquals(0x5032, ef.getFileId());
        assertTrue(ef.isEF());

        // A DF descriptor (82 01 38) and an 84 name holding the FINEID AID, with no 83 tag. The
        // file ID is still expected to be 0x3F00.
        byte[] mf = new byte[]{(byte) 0x82, 1, 0x38, (byte) 0x84, (byte) EIDConstants.FINEID_AID.length};
        CardClient.FCP df = new CardClient.FCP(ASNParseUtils.parseTLV(concat(mf, EIDConstants.FINEID_AID)));
        assertTrue(df.isDF());
        assertEquals(0x3F00, df.getFileId());

        // Tag 82 with no length byte after it: truncated input must throw EIDException.
        assertThrows(EIDException.class, () -> ASNParseUtils.parseTLV(EIDUtils.decodeHexString("8002012382")));

        // The length byte 200 is above 0x7F and must be read as an unsigned single-byte length,
        // giving one TLV with a 200-byte value.
        byte[] longValue = new byte[200];
        ASNParseUtils.TLV[] tlv = ASNParseUtils.parseTLV(concat(new byte[]{(byte) 0xA5, (byte) 200}, longValue));
        assertEquals(1, tlv.length);
        assertArrayEquals(longValue, tlv[0].getValue());
    }

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(a);
        out.writeBytes(b);
        return out.toByteArray();
    }
}
