/*
 * Produces a detached CMS signature with PAdES-B signed attributes in two passes around an
 * external signer. computeDataToSign runs the Bouncy Castle generator with a capturing
 * ContentSigner to get the DER-encoded signed attributes, then hashes them with the algorithm's
 * digest. signMessageDigest repeats the same build with a ContentSigner that returns the supplied
 * signature, and encodes the result. Both passes get their attributes from
 * buildSignedAttributesForPAdESB through getSignerInfoGeneratorBuilder. Those attributes hold
 * nothing time-dependent, so the attributes signed in the first pass are byte for byte those
 * embedded in the second.
 */
package fi.lorvodex.eid.common;

import fi.lorvodex.eid.ecard.SupportedAlgorithm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

/**
 * Builds CMS signed data with PAdES-B signed attributes.
 */
public class CMSPadesSignedDataBuilder implements DataToSignBuilder {

	/**
	 * As defined in
	 * {@link org.bouncycastle.asn1.oiw.OIWObjectIdentifiers#idSHA1}
	 */
	public static final String SHA1_OID = "1.3.14.3.2.26";
	/**
	 * As defined in {@link NISTObjectIdentifiers#id_sha224}
	 */
	public static final String SHA224_OID = "2.16.840.1.101.3.4.2.4";
	/**
	 * As defined in {@link NISTObjectIdentifiers#id_sha256}
	 */
	public static final String SHA256_OID = "2.16.840.1.101.3.4.2.1";
	/**
	 * As defined in {@link NISTObjectIdentifiers#id_sha384}
	 */
	public static final String SHA384_OID = "2.16.840.1.101.3.4.2.2";
	/**
	 * As defined in {@link NISTObjectIdentifiers#id_sha512}
	 */
	public static final String SHA512_OID = "2.16.840.1.101.3.4.2.3";

	/**
	 * As defined in
	 * {@link PKCSObjectIdentifiers#sha1WithRSAEncryption}
	 */
	public static final String SHA1_WITH_RSA_OID = "1.2.840.113549.1.1.5";

	/**
	 * Signature algorithm OID with NULL parameters, reported by both ContentSigners and written
	 * into the SignerInfo.
	 */
	private final AlgorithmIdentifier _signatureAlgorithm;
	/**
	 * Hashes the captured signed attributes in computeDataToSign; digest() resets it, so
	 * sequential calls can reuse it.
	 */
	private final MessageDigest _signatureDigest;

	/**
	 * Looks up the signature OID by the algorithm's name and keeps only that OID, replacing
	 * whatever parameters the finder returned with NULL. It throws NoSuchAlgorithmException when
	 * the runtime has no digest for the algorithm's digest name.
	 */
	public CMSPadesSignedDataBuilder(SupportedAlgorithm algorithm)
			throws CertificateException, NoSuchAlgorithmException {
		AlgorithmIdentifier signatureAlgorithm = new DefaultSignatureAlgorithmIdentifierFinder()
				.find(algorithm.getName());

		_signatureAlgorithm = new AlgorithmIdentifier(signatureAlgorithm.getAlgorithm(),
				DERNull.INSTANCE);
		_signatureDigest = JavaSecurityProvider.getDigest(algorithm.getDigestName());
	}

	/**
	 * Binds the signature to the certificate by the certificate's hash and its issuer and serial.
	 * The digest's name picks the form: SHA-1 yields a version 1 SigningCertificate and anything
	 * else a SigningCertificateV2. In the V2 form, SHA-256 leaves the hash algorithm out as the
	 * default, while other hashes name it. Both public methods pass a SHA-256 digest, so they take
	 * the V2 branch with no algorithm field.
	 */
	@SuppressWarnings("deprecation")
	private static void addSigningCertificateAttribute(ASN1EncodableVector signedAttributes, MessageDigest digest,
			X509Certificate signingCertificate)
			throws Exception {
		IssuerSerial issuerSerial = getIssuerSerial(signingCertificate);
		// Hash over the DER encoding of the whole certificate.
		byte[] certHash = digest.digest(signingCertificate.getEncoded());
		String oid = getOid(digest);

		Attribute attribute;

		if (SHA1_OID.equals(oid)) {
			// To generate the SigningCertificate signed attribute, an ESSCertID
			// instance must be wrapped in a SigningCertificate instance.
			ESSCertID essCertID = new ESSCertID(certHash, issuerSerial);
			SigningCertificate signingCertificateBC = new SigningCertificate(essCertID);

			attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate,
					new DERSet(signingCertificateBC));
		}

		// To generate the SigningCertificateV2 signed attribute, an ESSCertIDv2
		// instance must be wrapped in a SigningCertificateV2 instance.
		else {
			ESSCertIDv2 essCertIdv2;

			if (SHA256_OID.equals(oid)) {
				// As defined in RFC 5035, using hash algorithm in an ESSCertIDv2 ASN.1
				// structure, is the default algorithm "id-sha256", which does not have to be
				// indicated explicitly.
				essCertIdv2 = new ESSCertIDv2(
					null,
					certHash,
					issuerSerial
				);
			} else {
				essCertIdv2 = new ESSCertIDv2(
					getAlgorithmIdentifier(oid),
					certHash,
					issuerSerial
				);
			}

			SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(essCertIdv2);

			attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
					new DERSet(signingCertificateV2));
		}

		signedAttributes.add(attribute);
	}

	/**
	 * Only the signing-certificate attribute is in the vector, so both checks below always add
	 * their attribute, except that a null content type parameter is skipped.
	 */
	private static AttributeTable buildSignedAttributesForPAdESB(Map<?, ?> params,
			MessageDigest digest, X509Certificate signingCertificate,
			byte[] rawData)
			throws Exception {
		ASN1EncodableVector attributeVector = new ASN1EncodableVector();

		/**
		 * Signing certificate v2. Required.
		 */
		addSigningCertificateAttribute(attributeVector, digest, signingCertificate);

		AttributeTable signedAttributes = new AttributeTable(attributeVector);

		/**
		 * The content-type is taken from the generator parameters
		 * when not already present.
		 */
		if (signedAttributes.get(CMSAttributes.contentType) == null) {
			// Bouncy Castle passes the content type of the data being signed under this key in the
			// parameter map.
			ASN1ObjectIdentifier contentType = (ASN1ObjectIdentifier) params
					.get("contentType");
			if (contentType != null) {
				signedAttributes = signedAttributes.add(
						CMSAttributes.contentType,
						contentType);
			}
		}

		/**
		 * The message digest attribute carries the given document hash
		 * when not already present.
		 */
		if (signedAttributes.get(CMSAttributes.messageDigest) == null) {
			// The caller's document hash goes in as is, not the digest the generator computed over
			// the content, so it must already be the hash of the document being signed.
			signedAttributes = signedAttributes.add(
					CMSAttributes.messageDigest,
					new DEROctetString(rawData));
		}

		return signedAttributes;
	}

	private static AlgorithmIdentifier getAlgorithmIdentifier(String oid)
			throws Exception {
		ASN1ObjectIdentifier asn1ObjectIdentifier = new ASN1ObjectIdentifier(oid);

		return new AlgorithmIdentifier(asn1ObjectIdentifier, DERNull.INSTANCE);
	}

	/**
	 * The issuer name comes from a Bouncy Castle holder parsed from the encoded certificate,
	 * wrapped as the single GeneralName that IssuerSerial takes.
	 */
	private static IssuerSerial getIssuerSerial(X509Certificate signingCertificate)
			throws Exception {
		X500Name issuerX500Name = new X509CertificateHolder(
			signingCertificate.getEncoded()
		).getIssuer();

		GeneralName generalName = new GeneralName(issuerX500Name);

		GeneralNames generalNames = new GeneralNames(generalName);

		BigInteger serialNumber = signingCertificate.getSerialNumber();

		return new IssuerSerial(generalNames, serialNumber);
	}

	private static String getOid(MessageDigest digest) {
		return getOid(digest.getAlgorithm());
	}

	/**
	 * Matching is case-insensitive and accepts hyphenated and plain forms: "sha-256" becomes
	 * "SHA-256" and yields SHA256_OID. Any other name throws IllegalStateException.
	 */
	private static String getOid(String alg) {
		switch (alg.toUpperCase()) {
			case "SHA-1":
			case "SHA1":
				return SHA1_OID;
	
			case "SHA-224":
			case "SHA224":
				return SHA224_OID;
	
			case "SHA-256":
			case "SHA256":
				return SHA256_OID;
	
			case "SHA-384":
			case "SHA384":
				return SHA384_OID;
	
			case "SHA-512":
			case "SHA512":
				return SHA512_OID;
	
			default:
				throw new IllegalStateException("Unsupported digest algorithm " + alg);
		}
	}

	/**
	 * Computes the digest to sign from the signed attributes.
	 */
	@Override
	public byte[] computeDataToSign(
		X509Certificate signingCertificate,
		byte[] documentHash
	) throws CertificateEncodingException, CMSException, IOException,
			OperatorCreationException, NoSuchAlgorithmException {
		// Collects what the SignerInfo generator writes before it asks for a signature, namely the
		// DER-encoded signed attributes.
		ContentSigner customContentSigner = new ContentSigner() {

			private final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

			@Override
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return _signatureAlgorithm;
			}

			@Override
			public OutputStream getOutputStream() {
				return byteOutputStream;
			}

			@Override
			public byte[] getSignature() {
				return new byte[0]; // Only the written data is used here
			}
		};

		MessageDigest digest = getSigningAttributeV2Digest();

		SignerInfoGeneratorBuilder signerInfoGeneratorBuilder = getSignerInfoGeneratorBuilder(
			digest,
			signingCertificate,
			documentHash
		);

		SignerInfoGenerator signerInfoGenerator = signerInfoGeneratorBuilder.build(
				customContentSigner, new X509CertificateHolder(signingCertificate.getEncoded()));

		CMSSignedDataGenerator cmsSignedDataGenerator = new CMSSignedDataGenerator();

		cmsSignedDataGenerator.addSignerInfoGenerator(signerInfoGenerator);

		List<X509Certificate> certs = new ArrayList<>();

		certs.add(signingCertificate);

		cmsSignedDataGenerator.addCertificates(new JcaCertStore(certs));

		// Generate the CMS signed data object
		cmsSignedDataGenerator.generate(
				new CMSProcessableByteArray(documentHash),
				false
		);

		// Read after generate, because the signed attributes are written to the stream only while
		// the SignerInfo is being generated; the CMS object itself is discarded.
		byte[] dataToSign = ((ByteArrayOutputStream) customContentSigner.getOutputStream())
				.toByteArray();

		// This hash is the value the external signer must sign; signMessageDigest later needs a
		// signature over exactly this value.
		return _signatureDigest.digest(dataToSign);
	}

	/**
	 * Builds the encoded CMS signed data using the given signature.
	 */
	@Override
	public byte[] signMessageDigest(
		X509Certificate signingCertificate,
		byte[] documentHash,
		byte[] signatureBytes
	) throws CertificateEncodingException, CMSException, IOException,
			OperatorCreationException, NoSuchAlgorithmException {
		// Same build as computeDataToSign, except that getSignature returns the external
		// signature, which is placed in the SignerInfo unchanged. The certificate and document
		// hash must match the first pass, or the embedded attributes differ from the signed ones.
		ContentSigner customContentSigner = new ContentSigner() {

			private final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

			@Override
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return _signatureAlgorithm;
			}

			@Override
			public OutputStream getOutputStream() {
				return byteOutputStream;
			}

			@Override
			public byte[] getSignature() {
				return signatureBytes;
			}
		};

		MessageDigest digest = getSigningAttributeV2Digest();

		SignerInfoGeneratorBuilder signerInfoGeneratorBuilder = getSignerInfoGeneratorBuilder(
			digest,
			signingCertificate,
			documentHash
		);

		SignerInfoGenerator signerInfoGenerator = signerInfoGeneratorBuilder.build(
				customContentSigner, new X509CertificateHolder(signingCertificate.getEncoded()));

		CMSSignedDataGenerator cmsSignedDataGenerator = new CMSSignedDataGenerator();

		cmsSignedDataGenerator.addSignerInfoGenerator(signerInfoGenerator);

		List<X509Certificate> certs = new ArrayList<>();

		certs.add(signingCertificate);

		cmsSignedDataGenerator.addCertificates(new JcaCertStore(certs));

		// Generate the CMS signed data object
		CMSSignedData cmsSignedData = cmsSignedDataGenerator.generate(
				new CMSProcessableByteArray(documentHash),
				false
		);

		// Encoded SignedData with the signing certificate; it is detached, so documentHash is not
		// carried as content.
		return cmsSignedData.getEncoded();
	}

	/**
	 * Digest used for the signing-certificate attribute.
	 */
	private MessageDigest getSigningAttributeV2Digest() throws NoSuchAlgorithmException {
		// Fixed to SHA-256 whatever the signature algorithm, which makes
		// addSigningCertificateAttribute leave the hash algorithm field out.
		return JavaSecurityProvider.getDigest("SHA256");
	}

	/**
	 * The signed-attribute generator captures the digest, certificate and hash and rebuilds the
	 * same table on each call. Any failure is wrapped in CMSAttributeTableGenerationException.
	 */
	private static SignerInfoGeneratorBuilder getSignerInfoGeneratorBuilder(
			MessageDigest digest, X509Certificate signingCertificate,
			byte[] rawData) {
		DigestCalculatorProvider digestCalculatorProvider = new BcDigestCalculatorProvider();

		SignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new SignerInfoGeneratorBuilder(
				digestCalculatorProvider);

		signerInfoGeneratorBuilder = signerInfoGeneratorBuilder.setSignedAttributeGenerator(
				new CMSAttributeTableGenerator() {

					@Override
					public AttributeTable getAttributes(Map params)
							throws CMSAttributeTableGenerationException {
						try {
							return buildSignedAttributesForPAdESB(
									params,
									digest,
									signingCertificate,
									rawData
							);
						} catch (Exception e) {
							throw new CMSAttributeTableGenerationException(
									"Failed to create PAdES-B attributes",
									e
							);
						}

					}
				}
		);

		signerInfoGeneratorBuilder = signerInfoGeneratorBuilder.setUnsignedAttributeGenerator(
				new CMSAttributeTableGenerator() {

					@Override
					public AttributeTable getAttributes(Map params)
							throws CMSAttributeTableGenerationException {
						// Returning null leaves the SignerInfo without unsigned attributes.
						return null;
					}
				});

		return signerInfoGeneratorBuilder;
	}
}
