/*
 * Stand-in for the smart card (a device that can't be had here): a virtual FINEID-like eID card
 * that connects to the vpcd reader driver of pcscd (Debian vsmartcard-vpcd), so that the program
 * reaches it through jnasmartcardio, libpcsclite and pcscd as it reaches a real card.
 *
 * At start it generates a CA, an RSA 2048 key (usage nonRepudiation) and an EC P-256 key
 * (usage sign) with certificates issued by the CA, and lays them out in a PKCS#15 file system
 * (ISO 7816-15): MF 3F00 (DF name FINEID_AID), EF.OD 5031, EF.CIAInfo 5032, DF 5016 with the
 * AODF 4401, PrKDF 4402, CDF 4403, the key files 4B01/4B02 and the certificates 4331-4333.
 * One PIN (ascii-numeric, 4-8 digits, 3 tries, padded with 00 to 8) guards both keys.
 * It answers SELECT, READ BINARY, VERIFY, MSE SET and PSO HASH / COMPUTE DIGITAL SIGNATURE.
 *
 * Run: java -cp "target/lib/*" stubs/VirtualCard.java [--atr HEX] [--pin 1234] [--port 35963]
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.smartcardio.CommandAPDU;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class VirtualCard {

    static final byte[] FINEID_AID = hex("A000000063504B43532D3135");
    static final String DEFAULT_ATR = "3B7F96000080318065B0850300EF120FFE829000";
    static final int MAX_TRIES = 3, PIN_LENGTH = 8;

    /** A file: a DF has children, an EF has contents. */
    static final class CardFile {
        final int fid;
        final CardFile parent;
        final Map<Integer, CardFile> children;
        final byte[] data;

        CardFile(int fid, CardFile parent, byte[] data) {
            this.fid = fid;
            this.parent = parent;
            this.data = data;
            this.children = data == null ? new LinkedHashMap<>() : null;
            if (parent != null)
                parent.children.put(fid, this);
        }
    }

    /** A private key: its reference (its low 7 bits on MSE), key file and whether it is RSA (else EC). */
    record Key(int reference, int fid, boolean rsa, PrivateKey privateKey) {
    }

    final byte[] atr;
    final byte[] pin;
    final CardFile mf = new CardFile(0x3F00, null, null);
    final Key[] keys;

    CardFile currentDF = mf, currentEF;
    /**
     * The retry counter is kept only in memory and starts at 3 on every run, whereas a physical
     * card keeps it across power cycles. reset() leaves it untouched, so within one run the count
     * of failed tries outlasts a card reset.
     */
    int tries = MAX_TRIES;
    boolean verified;
    Key seKey;
    int seAlgorithm;
    byte[] hash;

    VirtualCard(byte[] atr, String pin) throws Exception {
        this.atr = atr;
        this.pin = Arrays.copyOf(pin.getBytes("US-ASCII"), PIN_LENGTH);

        KeyPairGenerator rsaGen = KeyPairGenerator.getInstance("RSA");
        rsaGen.initialize(2048);
        KeyPairGenerator ecGen = KeyPairGenerator.getInstance("EC");
        ecGen.initialize(new ECGenParameterSpec("secp256r1"));
        // Every start generates a fresh root, CA and holder key pairs, so the certificates chain
        // only to a root made in this run. A physical card has fixed keys and certificates issued
        // by a real issuer.
        KeyPair root = ecGen.generateKeyPair(), ca = ecGen.generateKeyPair();
        KeyPair rsa = rsaGen.generateKeyPair(), ec = ecGen.generateKeyPair();

        X500Name rootName = new X500Name("CN=Virtual Root CA,O=Lorvodex test,C=FI");
        X500Name caName = new X500Name("CN=Virtual Citizen CA,O=Lorvodex test,C=FI");
        X500Name holder = new X500Name("CN=Virtanen Testi,SERIALNUMBER=999198765,C=FI");
        byte[] caCert = certificate(rootName, root.getPrivate(), caName, ca.getPublic(), 1, true,
                KeyUsage.keyCertSign | KeyUsage.cRLSign);
        byte[] rsaCert = certificate(caName, ca.getPrivate(), holder, rsa.getPublic(), 2, false, KeyUsage.nonRepudiation);
        byte[] ecCert = certificate(caName, ca.getPrivate(), holder, ec.getPublic(), 3, false, KeyUsage.digitalSignature);
        keys = new Key[]{new Key(2, 0x4B01, true, rsa.getPrivate()), new Key(0x83, 0x4B02, false, ec.getPrivate())};

        CardFile app = new CardFile(0x5016, mf, null);
        new CardFile(0x5031, mf, concat(
                new DERTaggedObject(0, path(0x4402)).getEncoded(),
                new DERTaggedObject(4, path(0x4403)).getEncoded(),
                new DERTaggedObject(8, path(0x4401)).getEncoded()));
        new CardFile(0x5032, mf, new DERSequence(new ASN1Encodable[]{
                new ASN1Integer(1),
                new DEROctetString(hex("1122334455667788")),
                new DERUTF8String("Lorvodex virtual card"),
                new DERTaggedObject(false, 0, new DEROctetString("FINEID virtual".getBytes("UTF-8"))),
                new DERBitString(new byte[]{(byte) 0x80}, 7),
                new DERTaggedObject(false, 2, new DERSequence(new ASN1Encodable[]{
                        algorithm(1, 0x40), algorithm(2, 0x41), algorithm(3, 0x42),
                        algorithm(4, 0x1044), algorithm(5, 0x1045), algorithm(6, 0x1046)})),
        }).getEncoded());

        // AODF: the PIN, class authId 01, pwdReference 01 in DF 5016
        new CardFile(0x4401, app, seq(
                seq(new DERUTF8String("PIN"), new DERBitString(new byte[]{(byte) 0xC0}, 6)),
                seq(new DEROctetString(new byte[]{1})),
                new DERTaggedObject(1, seq(
                        new DERBitString(new byte[]{0x4C}, 2), // local, initialized, needs-padding
                        new ASN1Enumerated(1), // ascii-numeric
                        new ASN1Integer(4), new ASN1Integer(PIN_LENGTH), new ASN1Integer(PIN_LENGTH),
                        new DERTaggedObject(false, 0, new ASN1Integer(1)),
                        new DEROctetString(new byte[]{0}),
                        path(0x3F00, 0x5016)))).getEncoded());
        // PrKDF: the RSA key as a plain object, the EC key as [0]
        new CardFile(0x4402, app, concat(
                privateKey("Signature key (RSA)", 0x45, new byte[]{0x00, 0x40}, 6, keys[0], 2048).getEncoded(),
                new DERTaggedObject(false, 0,
                        privateKey("Signature key (EC)", 0x46, new byte[]{0x20}, 5, keys[1], 256)).getEncoded()));
        // CDF and the certificates
        new CardFile(0x4403, app, concat(
                certificateObject("Signature certificate (RSA)", 0x45, false, 0x4331),
                certificateObject("Signature certificate (EC)", 0x46, false, 0x4332),
                certificateObject("Citizen CA", 0x47, true, 0x4333)));
        new CardFile(0x4331, app, rsaCert);
        new CardFile(0x4332, app, ecCert);
        new CardFile(0x4333, app, caCert);
        new CardFile(0x4B01, app, new byte[0]);
        new CardFile(0x4B02, app, new byte[0]);
    }

    // ---- PKCS#15 objects

    static DERSequence seq(ASN1Encodable... elements) {
        return new DERSequence(elements);
    }

    static DERSequence path(int... fids) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(hex("3F005016"), 0, fids[0] == 0x3F00 ? 0 : 4);
        for (int fid : fids)
            out.write(new byte[]{(byte) (fid >> 8), (byte) fid}, 0, 2);
        return seq(new DEROctetString(out.toByteArray()));
    }

    static DERSequence algorithm(int reference, int mechanism) {
        return seq(new ASN1Integer(reference), new ASN1Integer(mechanism), DERNull.INSTANCE,
                new DERBitString(new byte[]{0x40}, 6)); // compute-signature
    }

    static DERSequence privateKey(String label, int id, byte[] usage, int padBits, Key key, int bits) {
        return seq(
                seq(new DERUTF8String(label), new DERBitString(new byte[]{(byte) 0x80}, 7), new DEROctetString(new byte[]{1})),
                seq(new DEROctetString(new byte[]{(byte) id}), new DERBitString(usage, padBits),
                        new DERBitString(new byte[]{(byte) 0xB8}, 3), new ASN1Integer(key.reference())),
                new DERTaggedObject(0, seq(new ASN1Integer(bits))),
                new DERTaggedObject(1, seq(path(key.fid()), new ASN1Integer(bits))));
    }

    static byte[] certificateObject(String label, int id, boolean authority, int fid) throws IOException {
        ASN1Encodable attributes = authority
                ? seq(new DEROctetString(new byte[]{(byte) id}), ASN1Boolean.TRUE)
                : seq(new DEROctetString(new byte[]{(byte) id}));
        return seq(seq(new DERUTF8String(label)), attributes, new DERTaggedObject(1, seq(path(fid)))).getEncoded();
    }

    static byte[] certificate(X500Name issuer, PrivateKey issuerKey, X500Name subject, PublicKey key, int serial,
                              boolean ca, int usage) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial),
                new Date(now - 86_400_000L), new Date(now + 3L * 365 * 86_400_000L), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        return builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)).getEncoded();
    }

    // ---- ISO 7816-4 commands

    byte[] process(CommandAPDU c) throws Exception {
        // The class byte is never read, so any CLA is handled as a plain command, including ones
        // with secure messaging or chaining bits. ISO 7816-4 cards answer an unsupported class
        // with 6E00. Any instruction other than these five gets 6D00.
        switch (c.getINS()) {
            case 0xA4:
                return select(c.getP1(), c.getP2(), c.getData());
            case 0xB0:
                // Under ISO 7816-4, a READ BINARY P1 with bit 8 set names a short EF identifier in
                // its low five bits, with P2 as the offset. Here bit 8 is dropped and the rest of
                // P1 is taken as the high byte of the offset, so such a read goes to the current
                // EF. An Ne of 0, meaning 256 in short form, is read as 256. For example, P1 0x81
                // with P2 0x10 reads the current EF from offset 0x0110.
                return readBinary(((c.getP1() & 0x7F) << 8) | c.getP2(), c.getNe() == 0 ? 256 : c.getNe());
            case 0x20:
                return verify(c.getP1(), c.getP2(), c.getData());
            case 0x22:
                return manageSecurityEnvironment(c.getP1(), c.getP2(), c.getData());
            case 0x2A:
                return performSecurityOperation(c.getP1(), c.getP2(), c.getData());
            default:
                return sw(0x6D00);
        }
    }

    byte[] select(int p1, int p2, byte[] data) {
        // ISO 7816-4 also defines P2 0x08 (return FMD) and the occurrence bits for first, last,
        // next and previous. Here only 00, 04 and 0C are accepted, and every other value is
        // answered with 6A86.
        if (p2 != 0x00 && p2 != 0x04 && p2 != 0x0C)
            return sw(0x6A86);

        CardFile found = null;
        if (p1 == 0x04) {
            // Only the one FINEID AID is known, and selecting it selects the MF itself. Selecting
            // by any other AID, including a partial one, gives 6A82.
            found = Arrays.equals(data, FINEID_AID) ? mf : null;
        } else if (p1 == 0x00 && (data.length == 0 || (data.length == 2 && fid(data, 0) == 0x3F00))) {
            found = mf;
        } else if (data.length == 2 && p1 <= 0x02) {
            found = child(currentDF, fid(data, 0));
            if (found == null && p1 == 0x00 && currentDF.parent != null)
                found = child(currentDF.parent, fid(data, 0));
            if (found != null && ((p1 == 0x01 && found.data != null) || (p1 == 0x02 && found.data == null)))
                found = null;
        } else if ((p1 == 0x08 || p1 == 0x09) && data.length >= 2 && data.length % 2 == 0) {
            found = p1 == 0x08 ? mf : currentDF;
            for (int i = (p1 == 0x08 && fid(data, 0) == 0x3F00) ? 2 : 0; found != null && i < data.length; i += 2)
                found = child(found, fid(data, i));
        } else if (p1 > 0x09) {
            return sw(0x6A86);
        }
        if (found == null)
            return sw(0x6A82);

        if (found.data == null) {
            currentDF = found;
            currentEF = null;
        } else {
            currentDF = found.parent;
            currentEF = found;
        }
        if (p2 == 0x0C)
            return sw(0x9000);

        ByteArrayOutputStream fcp = new ByteArrayOutputStream();
        if (found.data != null)
            tlv(fcp, 0x80, new byte[]{(byte) (found.data.length >> 8), (byte) found.data.length});
        tlv(fcp, 0x82, new byte[]{(byte) (found.data == null ? 0x38 : 0x01)});
        tlv(fcp, 0x83, new byte[]{(byte) (found.fid >> 8), (byte) found.fid});
        if (found == mf)
            tlv(fcp, 0x84, FINEID_AID);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tlv(out, p2 == 0x00 ? 0x6F : 0x62, fcp.toByteArray());
        return concat(out.toByteArray(), sw(0x9000));
    }

    byte[] readBinary(int offset, int length) {
        if (currentEF == null)
            return sw(0x6986);
        if (offset > currentEF.data.length)
            return sw(0x6B00);
        int end = Math.min(currentEF.data.length, offset + length);
        return concat(Arrays.copyOfRange(currentEF.data, offset, end), sw(end - offset < length ? 0x6282 : 0x9000));
    }

    byte[] verify(int p1, int p2, byte[] data) {
        if (p1 != 0 || (p2 & 0x7F) != 1)
            return sw(0x6A88);
        if (data.length == 0)
            return sw(verified ? 0x9000 : 0x63C0 | tries);
        if (tries == 0)
            return sw(0x6983);

        int length = data.length;
        while (length > 0 && data[length - 1] == 0)
            length--;
        if (Arrays.equals(Arrays.copyOf(data, length), Arrays.copyOf(pin, length)) && (length == PIN_LENGTH || pin[length] == 0)) {
            tries = MAX_TRIES;
            verified = true;
            return sw(0x9000);
        }
        tries--;
        verified = false;
        return sw(0x63C0 | tries);
    }

    byte[] manageSecurityEnvironment(int p1, int p2, byte[] data) {
        if (p1 != 0x41 || p2 != 0xB6)
            return sw(0x6A86);

        Key key = null;
        int algorithm = -1;
        for (int i = 0; i + 1 < data.length; i += 2 + data[i + 1]) {
            byte[] value = Arrays.copyOfRange(data, i + 2, i + 2 + data[i + 1]);
            int tag = data[i] & 0xFF;
            for (Key k : keys) {
                if ((tag == 0x84 && (value[0] & 0x7F) == (k.reference() & 0x7F))
                        || (tag == 0x81 && value.length >= 2 && fid(value, value.length - 2) == k.fid()))
                    key = k;
            }
            if (tag == 0x80)
                algorithm = value[0] & 0xFF;
        }
        if (key == null || digest(algorithm) == null || (algorithm & 0x0F) != (key.rsa() ? 0x02 : 0x04))
            return sw(0x6A80);

        seKey = key;
        seAlgorithm = algorithm;
        hash = null;
        return sw(0x9000);
    }

    byte[] performSecurityOperation(int p1, int p2, byte[] data) throws Exception {
        if (seKey == null)
            return sw(0x6985);
        int digestLength = digest(seAlgorithm).length;

        if (p1 == 0x90 && p2 == 0xA0) { // HASH, data 90 len hash
            if (data.length != digestLength + 2 || data[0] != (byte) 0x90 || data[1] != digestLength)
                return sw(0x6A80);
            hash = Arrays.copyOfRange(data, 2, data.length);
            return sw(0x9000);
        }
        if (p1 != 0x9E || p2 != 0x9A)
            return sw(0x6A86);
        if (!verified)
            return sw(0x6982);
        byte[] toSign = data.length > 0 ? data : hash;
        if (toSign == null || toSign.length != digestLength)
            return sw(toSign == null ? 0x6985 : 0x6A80);
        hash = null;

        Signature signature;
        if (seKey.rsa()) {
            signature = Signature.getInstance("NONEwithRSA");
            signature.initSign(seKey.privateKey());
            signature.update(new DigestInfo(new AlgorithmIdentifier(oid(seAlgorithm), DERNull.INSTANCE), toSign).getEncoded());
            return concat(signature.sign(), sw(0x9000));
        }
        signature = Signature.getInstance("NONEwithECDSA");
        signature.initSign(seKey.privateKey());
        signature.update(toSign);
        ASN1Sequence rs = ASN1Sequence.getInstance(signature.sign());
        return concat(unsigned(rs.getObjectAt(0)), unsigned(rs.getObjectAt(1)), sw(0x9000));
    }

    /** Digest reference (high nibble of the algorithm reference) to a digest of that length. */
    static byte[] digest(int algorithm) {
        switch (algorithm & 0xF0) {
            case 0x10: return new byte[20];
            case 0x30: return new byte[28];
            case 0x40: return new byte[32];
            case 0x50: return new byte[48];
            case 0x60: return new byte[64];
            default: return null;
        }
    }

    static ASN1ObjectIdentifier oid(int algorithm) {
        switch (algorithm & 0xF0) {
            case 0x10: return OIWObjectIdentifiers.idSHA1;
            case 0x30: return NISTObjectIdentifiers.id_sha224;
            case 0x40: return NISTObjectIdentifiers.id_sha256;
            case 0x50: return NISTObjectIdentifiers.id_sha384;
            default: return NISTObjectIdentifiers.id_sha512;
        }
    }

    void reset() {
        verified = false;
        seKey = null;
        hash = null;
        currentDF = mf;
        currentEF = null;
    }

    // ---- helpers

    static byte[] unsigned(ASN1Encodable value) {
        byte[] bytes = ((ASN1Integer) value).getPositiveValue().toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(32, bytes.length);
        System.arraycopy(bytes, bytes.length - n, out, 32 - n, n);
        return out;
    }

    static CardFile child(CardFile df, int fid) {
        return df.children == null ? null : df.children.get(fid);
    }

    static int fid(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        out.write(value.length);
        out.writeBytes(value);
    }

    static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }

    static byte[] hex(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return result;
    }

    // ---- vpcd connection: 2-byte big endian length, then the payload

    public static void main(String[] args) throws Exception {
        String atr = DEFAULT_ATR, pin = "1234", host = "localhost";
        int port = 35963;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--atr": atr = args[i + 1]; break;
                case "--pin": pin = args[i + 1]; break;
                case "--host": host = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        VirtualCard card = new VirtualCard(hex(atr), pin);

        Socket socket = null;
        for (int attempt = 0; socket == null; attempt++) {
            try {
                socket = new Socket(host, port);
            } catch (IOException err) {
                if (attempt >= 120)
                    throw err;
                Thread.sleep(500);
            }
        }
        System.out.println("Virtual card connected to " + host + ":" + port + ", ATR " + atr);

        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        while (true) {
            byte[] message = new byte[in.readUnsignedShort()];
            in.readFully(message);

            byte[] answer = null;
            if (message.length == 1) {
                if (message[0] == 0x04)
                    answer = card.atr;
                else if (message[0] == 0x00 || message[0] == 0x02)
                    card.reset();
            } else {
                try {
                    answer = card.process(new CommandAPDU(message));
                } catch (Exception err) {
                    err.printStackTrace();
                    answer = sw(0x6F00);
                }
            }
            if (answer != null) {
                out.writeShort(answer.length);
                out.write(answer);
                out.flush();
            }
        }
    }
}
