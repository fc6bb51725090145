/*
 * Checks that a card signing only the digest returned by computeDataToSign yields a valid CMS once
 * signMessageDigest assembles it. The test makes an RSA key with a self-signed certificate and
 * hashes a document. It gets the data to sign, signs it outside the builder the way a card would,
 * and builds the CMS from that signature. It then parses the result with the document as content
 * and verifies the signed attributes, the messageDigest and the signature.
 */
package fi.lorvodex.eid.common;

import fi.lorvodex.eid.ecard.SupportedAlgorithm;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CMSPadesSignedDataBuilderTest {

	@Test
	void dataToSignIsTheDigestOfTheSignedAttributesOfTheFinalCMS() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair key = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Signer");
		// Issuer and subject are the same name, serial 1, valid from now for 86,400,000 ms, which
		// is one day.
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, key.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));

		byte[] document = "document".getBytes();
		byte[] documentHash = MessageDigest.getInstance("SHA-256").digest(document);
		// The same builder, certificate and hash are used in both calls. The digest check below
		// holds only if the second call rebuilds byte-identical signed attributes.
		CMSPadesSignedDataBuilder builder = new CMSPadesSignedDataBuilder(SupportedAlgorithm.SHA256.RSA);
		byte[] dataToSign = builder.computeDataToSign(certificate, documentHash);

		// As the card signs the given hash: PKCS#1 v1.5 over its DigestInfo
		Signature card = Signature.getInstance("NONEwithRSA");
		card.initSign(key.getPrivate());
		// NONEwithRSA pads and signs its input without hashing, so the SHA-256 DigestInfo (OID
		// plus NULL parameters) is encoded by hand. This gives the same signature SHA256withRSA
		// would make over the signed attributes, which the verify call below needs.
		card.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), dataToSign).getEncoded());
		byte[] cms = builder.signMessageDigest(certificate, documentHash, card.sign());

		// The document is supplied as the CMS content, so verify recomputes its digest and
		// compares it with the messageDigest attribute.
		SignerInformation signer = new CMSSignedData(new CMSProcessableByteArray(document), cms)
				.getSignerInfos().getSigners().iterator().next();
		assertArrayEquals(dataToSign, MessageDigest.getInstance("SHA-256").digest(signer.getEncodedSignedAttributes()));
		// The messageDigest attribute must carry the caller's hash unchanged.
		assertArrayEquals(documentHash, ASN1OctetString.getInstance(
				signer.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets());
		// The signing-certificate-v2 attribute must be among the signed attributes.
		assertNotNull(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
	}
}
