/*
 * Implements card signing over a CardClient. At construction it reads and caches the card's object
 * directory (EF.OD), the private-key directory, the authentication-object directory and, when it
 * parses, EF.CIAInfo, and later answers key, certificate and algorithm lookups from those caches.
 * Signing goes from sign into execWithSecurityEnv, which verifies the PIN when one is given,
 * selects the key path, sets the security environment and runs a signature callback, retrying
 * across two locations and two key-reference types on card status errors. Card-touching methods
 * that call checkTransaction need startTransaction first (lock, applet select, MF select) and
 * endTransaction after. Certificate and PIN-directory lookups can fall back to scanning DFs when
 * configured.
 */
package fi.lorvodex.eid.ecard.impl;

import fi.lorvodex.eid.common.config.ApplicationProperties;
import fi.lorvodex.eid.ecard.ASNParseUtils;
import fi.lorvodex.eid.ecard.ASNParseUtils.AlgorithmInfo;
import fi.lorvodex.eid.ecard.ASNParseUtils.AuthenticationObjectClassAttributes;
import fi.lorvodex.eid.ecard.ASNParseUtils.AuthenticationObjectTypeAttributes;
import fi.lorvodex.eid.ecard.ASNParseUtils.AuthenticationObjectTypeAttributes.PasswordFlags;
import fi.lorvodex.eid.ecard.ASNParseUtils.AuthenticationObjectTypeAttributes.PasswordType;
import fi.lorvodex.eid.ecard.ASNParseUtils.CIAInfoData;
import fi.lorvodex.eid.ecard.ASNParseUtils.CIAInfoData.CardFlags;
import fi.lorvodex.eid.ecard.ASNParseUtils.CommonCertificateAttributes;
import fi.lorvodex.eid.ecard.ASNParseUtils.CommonObjectAttributes;
import fi.lorvodex.eid.ecard.ASNParseUtils.CommonObjectAttributes.CommonObjectFlags;
import fi.lorvodex.eid.ecard.ASNParseUtils.CommonPrivateKeyAttributes;
import fi.lorvodex.eid.ecard.ASNParseUtils.KeyUsageFlags;
import fi.lorvodex.eid.ecard.ASNParseUtils.ODMetadata;
import fi.lorvodex.eid.ecard.ASNParseUtils.PrivateKeyClassAttributes;
import fi.lorvodex.eid.ecard.ASNParseUtils.PrivateKeyClassAttributes.KeyAccessFlags;
import fi.lorvodex.eid.ecard.ASNParseUtils.RSAPrivateKeyTypeAttributes;
import fi.lorvodex.eid.ecard.ASNParseUtils.X509CertificateAttributes;
import fi.lorvodex.eid.ecard.CardClient;
import fi.lorvodex.eid.ecard.CardClient.FileControl;
import fi.lorvodex.eid.ecard.EIDConstants;
import fi.lorvodex.eid.ecard.EIDUtils;
import fi.lorvodex.eid.ecard.SigningService;
import fi.lorvodex.eid.ecard.SupportedAlgorithm;
import fi.lorvodex.eid.ecard.SupportedAlgorithm.DigestType;
import fi.lorvodex.eid.ecard.SupportedAlgorithm.KeyType;
import fi.lorvodex.eid.ecard.exceptions.BadPINException;
import fi.lorvodex.eid.ecard.exceptions.EIDException;
import fi.lorvodex.eid.ecard.exceptions.EIDSWException;
import fi.lorvodex.eid.ecard.exceptions.PINLockedException;
import fi.lorvodex.eid.ecard.exceptions.PINRequiredException;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.smartcardio.CardException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;

/**
 * The four parsed directories are final fields filled once in the constructor, so each instance
 * serves the card contents as they were when it was built.
 */
public class DefaultSigningService implements EIDConstants, AutoCloseable, SigningService {
	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	protected final Logger logger = Logger.getLogger(this.getClass().getName());

	protected final CardClient client;
	private final OD efOD;
	private final PrKD efPrKd;
	private final AOD efAOD;
	/**
	 * Null when EF.CIAInfo could not be read or parsed; getCIAInfo then throws, and so does every
	 * algorithm query built on it.
	 */
	private final ICIAInfo efCIAInfo;

	/**
	 * Parses inside one outer startTransaction/endTransaction pair, and each parse method also
	 * opens and closes its own. efOD must be parsed first, because parseEFPrkd and parseEfAOD take
	 * their file paths from this.efOD.
	 */
	public DefaultSigningService(CardClient client) throws CardException {
		this.client = client;

		startTransaction();
		try {
			// Cache EF.OD on initialization
			this.efOD = this.parseEFOd();
			logger.finest(() -> "EF.OD " + this.efOD);

			// Cache private key descriptions on initialization
			this.efPrKd = this.parseEFPrkd();
			logger.finest(() -> "EF.PrKD " + this.efPrKd);

			// Cache PIN descriptions on initialization
			this.efAOD = this.parseEfAOD();
			logger.finest(() -> "EF.AOD " + this.efAOD);

			// A CIAInfo failure is logged and tolerated, so a card with an unreadable EF.CIAInfo
			// can still be constructed and only fails later in getCIAInfo.
			ICIAInfo tmp = null;
			try {
				// Cache CIA info on initialization
				tmp = this.readCIAInfo();
			} catch (Exception swallow) {
				logger.log(Level.WARNING, "Failed to parse EF.CIAInfo", swallow);
			}
			this.efCIAInfo = tmp;
			logger.finest(() -> "EF.CIAInfo " + this.efCIAInfo);

		} catch (CardException err) {
			throw err;
		} catch (Exception err) {
			throw new EIDException("Error parsing card", err);
		} finally {
			// Runs on success and failure alike. endTransaction first calls checkTransaction, so
			// it throws if the card is no longer locked at this point.
			endTransaction();
		}
	}


	/**
	 * Makes up to four attempts, moving to the next only on EIDSWException. The PIN step runs only
	 * before the first and third attempts. The first status error is kept in result, and each
	 * later one is added to it as suppressed. Returns the bytes from the first signature callback
	 * that completes.
	 */
	protected byte[] execWithSecurityEnv(SupportedAlgorithm.DigestType algorithm, ECardPrivateKey key,
										 ECardAuthenticationObject auth, char[] pin, SignatureCallback signature)
			throws CardException {

		// Tries the configured preferred key reference type first, then the other one,
		//	each both in the current location and in the AppDF
		RefType prefer = ApplicationProperties.getInstance().getCardPreferredRefType() == RefType.LOCAL
				? RefType.LOCAL : RefType.GLOBAL;
		// The configured LOCAL gives prefer LOCAL and fallback GLOBAL. Any other configured value
		// gives prefer GLOBAL and fallback LOCAL, so the two always differ.
		RefType fallback = prefer == RefType.GLOBAL ? RefType.LOCAL : RefType.GLOBAL;

		// Holds the first status error. The outer catch uses it to attach context to any other
		// exception.
		EIDSWException result = null;

		try {
			try {
				// A null pin skips satisfySecurityRequirement entirely. An empty but non-null pin
				// still calls it and ends in its query branch.
				if (pin != null)
					satisfySecurityRequirement(pin, auth);

				prepareSecurityEnv(algorithm, key, prefer);

				return signature.exec();
			} catch (EIDSWException e) {
				// A status error from the PIN step, from prepareSecurityEnv or from the callback
				// itself all land here.
				result = e;

				try {
					// Select AppDF and try directly
					client.selectFile(new int[]{0x5016});

					// prepareSecurityEnv still selects the key's own path, if it has one, after
					// this DF selection.
					prepareSecurityEnv(algorithm, key, prefer);

					return signature.exec();
				} catch (EIDSWException e2) {
					result.addSuppressed(e2);

					try {
						// Fallback reference type, from MF
						client.selectMF();

						if (pin != null)
							satisfySecurityRequirement(pin, auth);

						prepareSecurityEnv(algorithm, key, fallback);

						return signature.exec();
					} catch (EIDSWException e3) {
						result.addSuppressed(e3);

						try {
							// Fallback reference type, AppDF
							client.selectFile(new int[]{0x5016});

							prepareSecurityEnv(algorithm, key, fallback);
							return signature.exec();
						} catch (EIDSWException e4) {
							result.addSuppressed(e4);

							// All four attempts failed. The first status error is thrown with the
							// other three attached as suppressed.
							throw result;
						}
					}
				}
			}

		} catch (PINLockedException | PINRequiredException | BadPINException err) {
			// A PIN exception from any attempt is reported as an unexpected VERIFY failure wrapped
			// in EIDException, not passed to the caller as a PIN exception.
			throw new EIDException("Unexpected VERIFY failed", err);
		} catch (Exception e) {
			// When e is result itself (rethrown after the fourth attempt), it is not added to
			// itself; Throwable.addSuppressed rejects self-suppression with
			// IllegalArgumentException.
			if (e != result && result != null) {
				e.addSuppressed(result);
			}

			throw e;
		}
	}


	/**
	 * Reads only the cached value and touches no card, so it works outside a transaction.
	 */
	@Override
	public ICIAInfo getCIAInfo() throws EIDException {
		if (this.efCIAInfo == null)
			throw new EIDException("Failed to parse EF.CIA");

		return this.efCIAInfo;
	}


	/**
	 * Keeps the card-advertised algorithms that allow compute_signature, map to a known
	 * SupportedAlgorithm and match one of the given key types and one of the given digests. They
	 * come back in card order without duplicates, and the list is empty, never null, when nothing
	 * matches. Example: with key = {RSA}, only entries whose key type is RSA survive, and each is
	 * added once even if algorithm lists its digest twice.
	 */
	@Override
	public List<SupportedAlgorithm> getSupportedAlgorithms(KeyType[] key, DigestType[] algorithm) throws CardException {
		final ICIAInfo cia = getCIAInfo();

		List<SupportedAlgorithm> algorithms = new ArrayList<>();

		// Missing algorithm info gives an empty list and a warning, not an exception.
		if (cia.getSupportedAlgorithms() == null) {
			logger.warning(cia + " does not contain supported algorithms");

			return algorithms;
		}

		for (AlgorithmInfo alg : cia.getSupportedAlgorithms()) {
			// COMPUTE_SIGNATURE operation must be available
			//	also the card abstraction must recognise it
			if (!alg.getSupportedOperation(AlgorithmInfo.Operations.compute_signature))
				continue;

			// Card algorithm identifiers with no SupportedAlgorithm mapping are skipped.
			final SupportedAlgorithm supported = SupportedAlgorithm.getAlgorithm(alg.getAlgorithm());
			if (supported == null)
				continue;

			for (KeyType k : key) {
				if (supported.getKeyType() == k) {
					for (DigestType a : algorithm) {
						// The contains check stops duplicates when the card lists an algorithm
						// twice or the caller's arrays repeat a value.
						if (supported.getDigest() == a && !algorithms.contains(supported))
							algorithms.add(supported);
					}
				}
			}
		}

		return algorithms;
	}


	@Override
	public List<SupportedAlgorithm> getSupportedAlgorithms() throws CardException {
		// Every key type and every digest, so this returns all usable signing algorithms the card
		// lists.
		return getSupportedAlgorithms(KeyType.values(), DigestType.values());
	}


	/**
	 * Turns a fixed-width r||s signature into a DER SEQUENCE of two INTEGERs. Example: 64 bytes
	 * gives n = 32; r comes from bytes 0 to 31 and s from bytes 32 to 63.
	 */
	private static byte[] encodeECDSASignature(byte[] signature) throws EIDException {
		// Checked only when assertions are enabled. Otherwise an odd length loses its last byte,
		// since n rounds down.
		assert signature.length % 2 == 0;

		try {
			// Chip returns the signature in r[] + s[] format, thus convert to ASN.1 structure
			int n = signature.length / 2;

			// Extract r and s from signature
			byte[] tmp = new byte[n];
			System.arraycopy(signature, 0, tmp, 0, n);
			// Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or more still gives a
			// positive r.
			BigInteger r = new BigInteger(1, tmp);

			// tmp is reused for s; r already holds its own value.
			System.arraycopy(signature, n, tmp, 0, n);
			BigInteger s = new BigInteger(1, tmp);


			// Re-encode as DER sequence
			ASN1EncodableVector sequence = new ASN1EncodableVector();
			sequence.add(new ASN1Integer(r));
			sequence.add(new ASN1Integer(s));
			// DER INTEGER encoding adds a leading zero byte wherever the high bit of a positive
			// value is set.
			return new DERSequence(sequence).getEncoded();
		} catch (Exception e) {
			throw new EIDException("Could not encode signature", e);
		}
	}


	/**
	 * Reads each certificate directory file listed in EF.OD (own, trusted, then useful) and parses
	 * every top-level SEQUENCE into a certificate descriptor. It returns descriptors only;
	 * loadCertificate reads the certificate bytes.
	 */
	@Override
	public ECardCertificate[] discoverCertificates() throws CardException {
		checkTransaction();

		// Get the certification locations from OD
		List<int[]> fileIds = this.efOD.getAllCertificates();

		// An OD that lists no certificate directories is treated as an error, not as an empty
		// result.
		if (fileIds.isEmpty())
			throw new CardException("No certificates (4) discovered in EF.OD");

		List<ECardCertificate> certs = new ArrayList<>();
		for (int i = 0; i < fileIds.size(); i++) {
			int[] path = fileIds.get(i);

			// An empty path is skipped with a warning, since selectFile has nothing to select.
			if (path.length == 0) {
				logger.warning("Invalid path present in Certs");
				continue;
			}

			// Selected from wherever the card currently is; no MF select comes first. The whole
			// file is read using the length from its file control data.
			FileControl fd = client.selectFile(path);
			byte[] data = client.readBinary(fd.getFileLength());

			try {
				final ASN1Primitive[] parsed = ASNParseUtils.parseASN(data);
				for (ASN1Primitive p : parsed) {
					try {
						// Only untagged SEQUENCE entries become certificates; tagged entries are
						// logged. An entry that fails to parse is dropped without a log, and the
						// loop moves on.
						if (p instanceof DLSequence) {
							// TODO support other possible tagged object types
							certs.add(ECardCertificateImpl.parseX509(ASNParseUtils.toSeq(p)));
						} else if (p instanceof DLTaggedObject) {
							logger.warning("Unsupported cert type " + ((DLTaggedObject) p).getTagNo());
						}
					} catch (Exception err) {
						// NOTE: iterate the entire cert list if encounter errors with a particular object
					}
				}
			} catch (IOException err) {
				// Abort cert discovery if cert file contains garbage
				logger.log(Level.SEVERE, "Error parsing ASN", err);

				throw new EIDException("Error parsing ASN", err);
			}
		}

		ECardCertificate[] result = certs.toArray(ECardCertificate[]::new);
		logger.fine(() -> "Found certificates, " + Arrays.toString(result));

		return result;
	}


	/**
	 * Throws before unlocking if no transaction is open. The trace message is written only once
	 * the client reports it is unlocked.
	 */
	@Override
	public void endTransaction() throws CardException {
		checkTransaction();

		try {
			client.unlockCard();
		} finally {
			if (!client.isLocked())
				logger.finest("Unlock ECard");
		}
	}


	@Override
	public ECardCertificate extractCertificate(ECardPrivateKey key) throws CardException {
		checkTransaction();

		// TODO: extract path to cert and read and return certificate
		return null;
	}


	/**
	 * Reads and parses every certificate directory on each call through discoverCertificates, so
	 * it needs an open transaction. Returns the first certificate whose id equals the key's id
	 * byte for byte, or null with a warning.
	 */
	@Override
	public ECardCertificate getCertificate(ECardPrivateKey key) throws CardException {
		ECardCertificate[] certs = discoverCertificates();
		for (ECardCertificate cert : certs) {
			if (Arrays.equals(cert.getId(), key.getId()))
				return cert;
		}

		logger.warning("Found no matching certificate for " + EIDUtils.toHexString(key.getId()));

		return null;
	}


	@Override
	public CardClient getClient() {
		return client;
	}


	@Override
	public OD getEfOD() {
		return efOD;
	}


	@Override
	public List<SupportedAlgorithm> getSupportedAlgorithms(KeyType... key) throws CardException {
		// Explicitly passing an empty key array matches nothing and returns an empty list.
		return getSupportedAlgorithms(key, DigestType.values());
	}


	@Override
	public List<SupportedAlgorithm> getSupportedAlgorithms(DigestType... algorithm) throws CardException {
		return getSupportedAlgorithms(KeyType.values(), algorithm);
	}


	@Override
	public boolean isSupported(KeyType type, DigestType algorithm) throws CardException {
		// True only when the card lists an algorithm for exactly this key type and digest pair.
		List<SupportedAlgorithm> algs = getSupportedAlgorithms(new KeyType[]{type}, new DigestType[]{algorithm});

		return algs != null && !algs.isEmpty();
	}


	@Override
	public boolean isTransactionOpen() {
		// An open transaction means the client is locked, whoever took the lock.
		return client.isLocked();
	}


	/**
	 * Returns the raw file contents the descriptor points to. With forced scanning the direct path
	 * is never tried. Otherwise the path is read from MF, and on a status error, if scan fallback
	 * is enabled, scanForCertificate is tried. If that fails too, the original status error is
	 * rethrown, not the scan error.
	 */
	@Override
	public byte[] loadCertificate(ECardCertificate certificate) throws CardException {
		checkTransaction();

		if (certificate instanceof ECardX509Certificate) {
			// Read before the forced-scan check, but used only by the direct read and the log
			// message.
			int[] path = ((ECardX509Certificate) certificate).getPath();
			if (ApplicationProperties.getInstance().isForceCardScanning())
				return scanForCertificate((ECardX509Certificate) certificate);

			try {
				client.selectMF();

				final FileControl cert = client.selectFile(path);
				return client.readBinary(cert.getFileLength());
			} catch (EIDSWException err) {
				if (ApplicationProperties.getInstance().isCertificateScanFallbackEnabled()) {
					logger.warning("Path " + EIDUtils.toHexString(path)
							+ " to certificate seems to be invalid, attempt scanning fallback");

					try {
						return scanForCertificate((ECardX509Certificate) certificate);
					} catch (CardException ignore) {
						// The scan error is only logged; the caller receives err from the direct
						// path.
						logger.log(Level.WARNING, "Scan fallback failed", ignore);
					}
				}

				throw err;
			}
		}

		// Only descriptors implementing ECardX509Certificate can be loaded.
		throw new CardException("Unsupported certificate " + certificate.getLabel());
	}


	/**
	 * Linear search over the cached objects that compares the class-attribute auth id and returns
	 * the first match, or null. It does no card access. A null authId matches only an object whose
	 * auth id is also null.
	 */
	@Override
	public ECardAuthenticationObject locateAuthObject(byte[] authId) {
		for (ECardAuthenticationObject obj : this.efAOD.authenticationObjects) {
			if (Arrays.equals(obj.getClassAttributes().getAuthId(), authId)) {
                logger.fine(() -> "Found auth object " + obj);

				return obj;
			}
		}

		return null;
	}


	/**
	 * Works out the key type from the key's runtime interface and takes the first card-listed
	 * algorithm for that type and digest. It then selects the key path and sends the security
	 * environment with the given reference type.
	 */
	public void prepareSecurityEnv(DigestType algorithm, ECardPrivateKey key, RefType ref) throws CardException {
		checkTransaction();
		// These asserts run only with assertions enabled. A null key otherwise fails the
		// instanceof checks and reaches the EIDException branch.
		assert key != null;
		assert algorithm != null;

		KeyType type;
		if (key instanceof ECardRSAPrivateKey)
			type = KeyType.RSA;
		else if (key instanceof ECardECDSAPrivateKey)
			type = KeyType.ECDSA;
		else
			// Should never happen
			throw new EIDException("Invalid key " + key.getLabel());


		Iterator<SupportedAlgorithm> iter = getSupportedAlgorithms(new KeyType[]{type}, new DigestType[]{algorithm}).iterator();
		try {
			// An empty filtered list makes next throw NoSuchElementException, which the catch
			// reports as "No algorithm found".
			final SupportedAlgorithm alg = iter.next();

			// Make sure we reference the correct key always
			selectKeyPath(key);

			// alg.getDigest() equals algorithm here, because the filter above only kept matching
			// digests.
			client.setSecurityEnvironment(alg.getDigest(), key, ref);
		} catch (NoSuchElementException e) {
			throw new EIDException("No algorithm found for " + key.getLabel() + " (" + type + ") and " + algorithm);
		}
	}


	/**
	 * Selects the auth object's directory first, so VERIFY runs where the PIN is defined. Without
	 * a PIN, the verify(auth) query decides the outcome. A negative result means already verified
	 * and returns. Zero means locked. A positive count is thrown inside PINRequiredException; for
	 * example, 3 remaining tries gives PINRequiredException(3).
	 */
	@Override
	public void satisfySecurityRequirement(char[] pin, ECardAuthenticationObject auth) throws CardException, PINLockedException, BadPINException, PINRequiredException {
		selectAuthObjectPath(auth);

		// PIN available?
		if (pin == null || pin.length == 0) {
			// Query instead
			int tries = client.verify(auth);
			if (tries < 0) {
				logger.info(() -> "PIN " + EIDUtils.toHexString(auth.getAuthId()) + " has already been satisfied");

				return;
			} else if (tries == 0)
				throw new PINLockedException();

			throw new PINRequiredException(tries);
		}

		logger.info(() -> "Attempting to provide PIN for " + EIDUtils.toHexString(auth.getAuthId()));
        logger.fine(() -> "Using auth object " + auth);

		// The return value of the PIN VERIFY is not used here.
		client.verify(pin, auth);
	}


	@Override
	public byte[] sign(DigestType algorithm, ECardPrivateKey key, ECardAuthenticationObject auth, byte[] hash, char[] pin) throws CardException {
		checkTransaction();

		// Try emulation of external hash first, and then directly sign data
		byte[] signature;
		try {
			signature = execWithSecurityEnv(algorithm, key, auth, pin, () -> {
				client.performSecurityOpHashExternal(hash);
				return client.performSecurityOpComputeDigitalSignature();
			});
		} catch (EIDSWException ignore) {
			logger.info("PSO: HASH, failed. Fallback to direct PSO: COMPUTE DIGITAL SIGNATURE");

			try {
				signature = execWithSecurityEnv(algorithm, key, auth, pin, () -> client.performSecurityOpComputeDigitalSignature(hash));
			} catch (Exception e) {
				// The first strategy's status error is attached to whatever the second strategy
				// throws.
				e.addSuppressed(ignore);
				throw e;
			}
		}

		if (key instanceof ECardECDSAPrivateKey)
			return encodeECDSASignature(signature);

		return signature;
	}


	/**
	 * Selects the key's path, if the key has one.
	 */
	protected void selectKeyPath(ECardPrivateKey key) throws CardException {
		// With a null or empty path nothing is selected, so the environment is set relative to the
		// card's current location.
		if (key.getPath() != null && key.getPath().length != 0)
			client.selectFile(key.getPath());
	}


	@Override
	public synchronized void startTransaction() throws CardException {
		if (!client.isLocked())
			logger.finest("Lock ECard");

		client.lockCard();

		// Start always from Applet
		client.selectFINEID();
		// always select MF after AID select
		client.selectMF();
	}


	/**
	 * Falls back to 1 when EF.CIAInfo is missing or unparsed, or when it carries no version.
	 */
	public int getCurrentAppVersion() {
		int version = 1;
		try {
			final ICIAInfo cia = getCIAInfo();
			if (cia.getVersion() != null)
				version = cia.getVersion();
		} catch (Exception swallow) {
			logger.warning("Error reading EF.CIAInfo, assuming version " + version);
		}

		return version;
	}


	/**
	 * Guards the methods that must run while the card is locked by startTransaction.
	 */
	private void checkTransaction() throws EIDException {
		if (!isTransactionOpen())
			throw new EIDException("INTERNAL ERROR: card transaction not in progress");
	}


	@Override
	public void close() {
		// Errors from closing the client are logged, not thrown.
		try {
			client.close();
		} catch (Exception swallow) {
			logger.log(Level.WARNING, "Error closing client", swallow);
		}
	}


	public ICIAInfo getEfCIAInfo() {
		return efCIAInfo;
	}


	public ECardAuthenticationObject[] getAuthObjects() {
		// Returns the cached array itself, whereas getPrivateKeys returns a copy.
		return this.efAOD.authenticationObjects;
	}


	/**
	 * startTransaction leaves MF selected, so EF_OD_ID is selected relative to MF. The whole file
	 * is read using the length from its file control data.
	 */
	protected OD parseEFOd() throws CardException, IOException {
		startTransaction();
		try {
			// Fast-forward to the EF.OD
			FileControl od = client.selectFile(new int[]{EF_OD_ID});
			byte[] data = client.readBinary(od.getFileLength());

			return new OD(ASNParseUtils.parseASN(data));
		} finally {
			endTransaction();
		}
	}


	public AOD getEfAOD() {
		return this.efAOD;
	}


	protected PrKD parseEFPrkd() throws CardException, IOException {
		startTransaction();
		try {
			// Only the first private-key directory listed in EF.OD is read, so keys described in
			// any further PrKD files are not loaded.
			int[] path = this.efOD.getPrivateKey(0);
			FileControl prkd = client.selectFile(path);
			byte[] prkdData = client.readBinary(prkd.getFileLength());

			return new PrKD(ASNParseUtils.parseASN(prkdData));
		} finally {
			endTransaction();
		}
	}


	private AOD parseEfAOD() throws CardException, IOException {
		startTransaction();
		try {
			// As with the private keys, only the first authentication-object directory in EF.OD is
			// used.
			int[] path = this.efOD.getAuthObject(0);

			FileControl aod = client.selectFile(path);
			int aodLength = aod.getFileLength();

			// Parse the PKCS#15 list of authentication objects
			return new AOD(ASNParseUtils.parseASN(client.readBinary(aodLength)));
		} finally {
			endTransaction();
		}
	}


	public PrKD getEfPrKd() {
		return efPrKd;
	}


	@Override
	public ECardPrivateKey[] getPrivateKeys(ASNParseUtils.KeyUsageFlags... usage) throws CardException {
		// With no usage given, a copy of all keys is returned, so callers cannot change the cached
		// array.
		if (usage.length == 0)
			return Arrays.copyOf(this.efPrKd.privateKeys, this.efPrKd.privateKeys.length);

		// Keep the keys that have any of the requested usages
		ECardPrivateKey[] res = new ECardPrivateKey[this.efPrKd.privateKeys.length];
		int i = 0;
		for (ECardPrivateKeyImpl k : this.efPrKd.privateKeys) {
			for (KeyUsageFlags f : usage) {
				if (k.getUsage(f)) {
					res[i++] = k;
					break;
				}
			}
		}

		return Arrays.copyOf(res, i);
	}


	private ECardAuthenticationObject locateAuthObject(ECardPrivateKey key) throws CardException {
		// Resolves the key's auth id through the same linear search over the cached authentication
		// objects.
		return locateAuthObject(key.getAuthId());
	}


	protected CIAInfo readCIAInfo() throws CardException, IOException {
		// TODO: we assume the structure matches precisely with what we expect
		//  - length validiation would be required, if the file is hardened

		startTransaction();
		try {
			FileControl ciaInfo = client.selectFile(new int[]{EF_CIA_INFO_ID});
			int ciaLength = ciaInfo.getFileLength();

			ASN1Primitive[] parsed = ASNParseUtils.parseASN(client.readBinary(ciaLength));
			// Only the first top-level ASN.1 element is used. An empty file makes parsed[0] throw,
			// and the constructor logs that and leaves efCIAInfo null.
			DLSequence seq = ASNParseUtils.toSeq(parsed[0]);
			CIAInfoData metadata = ASNParseUtils.parseCIAInfo(seq);

			return new CIAInfo(metadata);
		} finally {
			endTransaction();
		}
	}


	/**
	 * Finds a DF where the query form of VERIFY succeeds. MF is tried first and gives FILE_MFA;
	 * each scanned DF is then tried, each reached from MF. Any reply without a status error
	 * counts, whatever tries count it returns. It returns a single DF id, not a full path, and the
	 * card is left selected at that DF.
	 */
	private int scanForAuthObjectPath(ECardAuthenticationObject auth) throws CardException {
		client.selectMF();
		try {
			client.verify(auth);

			logger.info("Verify command succeeded in DF " + EIDUtils.toHexString(FILE_MFA));
			return FILE_MFA;
		} catch (EIDSWException e) {
			logger.warning("Verify in MF failed, scanning for auth object " + EIDUtils.toHexString(auth.getPath()) + " path");

			// Try VERIFY in each DF whose id starts with 0x50
			Iterator<FileControl> it = client.scanFiles((byte) 0x50);
			while (it.hasNext()) {
				FileControl f = it.next();
				int path = f.getFileId();

				try {
					client.selectMF();
					client.selectFile(new int[]{path});

					client.verify(auth);

					logger.info("Verify command succeeded in DF " + EIDUtils.toHexString(path));

					// The DF id alone is returned; callers select it as a one-element path.
					return path;
				} catch (EIDSWException swallow) {
				}
			}
		}

		// Also reached when the scan yields no DF at all, and when every scanned DF fails VERIFY.
		throw new EIDException("No valid location found for " + EIDUtils.toHexString(auth.getAuthId()));
	}


	/**
	 * Looks for the certificate's EF by its last file id under several DFs and returns the raw
	 * bytes of the first one found. It tries DFs whose id shares its first byte with the expected
	 * DF, then DFs starting with 0x50 (when that byte differs), and finally MF itself.
	 */
	protected byte[] scanForCertificate(ECardX509Certificate certificate) throws CardException {
		int[] path = certificate.getPath();
		// Only one-element or two-element paths can be split into a DF part and an EF part.
		if (path.length != 2 && path.length != 1) {
			// Something is not supported (should never encounter this);
			throw new EIDException("Unable to scan for path of length " + path.length);
		}


		logger.warning("Scanning for certificate " + EIDUtils.toHexString(path) + " path");
		byte[] df, ef;
		// Example: path {A, B} gives df = bytes of A and ef = bytes of B, so the scan keys on the
		// first byte of A.
		if (path.length == 2) {
			// "DF.EF"
			df = EIDUtils.toBytes(path[0]);
			ef = EIDUtils.toBytes(path[1]);
		} else {
			// EF directly under MF
			df = new byte[]{0x3f, 0};
			ef = EIDUtils.toBytes(path[0]);
		}

		{
			// Attempt to scan DFs starting with the same byte as the given DF
			Iterator<FileControl> it = client.scanFiles(df[0]);

			while (it.hasNext()) {
				FileControl f = it.next();
				try {
					client.selectMF();
					// Each candidate is selected from MF, so an earlier failed attempt cannot
					// leave the next selection relative to the wrong DF.
					client.selectFile(new int[]{f.getFileId()});

					FileControl cert = client.selectFile(ef);

					logger.info("Successfully located certificate " + EIDUtils.toHexString(ef) + " in " + EIDUtils.toHexString(f.getFileId()));

					// Read from the matching directory
					return client.readBinary(cert.getFileLength());
				} catch (EIDSWException swallow) {
				}
			}

			// Still try to attempt different scanning as fallback if the above fails

			if (df[0] != 0x50) {
				Iterator<FileControl> it2 = client.scanFiles((byte) 0x50); // check first byte
				while (it2.hasNext()) {
					FileControl f = it2.next();
					try {
						client.selectMF();
						client.selectFile(new int[]{f.getFileId()});

						FileControl cert = client.selectFile(ef);

						logger.info("Successfully located certificate " + EIDUtils.toHexString(ef) + " in " + EIDUtils.toHexString(f.getFileId()));

						// Read from the matching directory
						return client.readBinary(cert.getFileLength());
					} catch (EIDSWException swallow) {
					}
				}
			}

			try {
				// Try directly under MF
				client.selectMF();

				FileControl cert = client.selectFile(ef);

				logger.info("Successfully located certificate " + EIDUtils.toHexString(ef) + " in " + EIDUtils.toHexString(FILE_MFA));

				// Read from the matching directory
				return client.readBinary(cert.getFileLength());
			} catch (EIDSWException swallow) {
			}
		}

		// Futile to continue scanning
		throw new EIDException("No valid way to reference certificate " + EIDUtils.toHexString(ef) + " found");
	}


	/**
	 * Selects the path to the authentication object, while providing a fallback
	 * that could allow to recover from the error.
	 * <p>
	 * The selection order is as follows:<br>
	 * 1. If forced card scanning is enabled, the path found by scanForAuthObjectPath is selected<br>
	 * 2. selectFile, return on success<br>
	 * 3. if PIN scan fallback is enabled, select the path found by scanForAuthObjectPath, return on success<br>
	 * 4. rethrow the initial selection error<br>
	 *
	 * @throws CardException on any card error
	 */
	protected void selectAuthObjectPath(ECardAuthenticationObject auth) throws CardException {
		// With no path nothing is selected, and VERIFY runs in whatever DF is current.
		if (auth.getPath() == null)
			return; // No path to select

		if (ApplicationProperties.getInstance().isForceCardScanning()) {
			// With forced scanning the declared path is ignored. A scan failure propagates
			// straight to the caller.
			int path = scanForAuthObjectPath(auth);
			client.selectFile(new int[]{path});
		} else {
			try {
				client.selectFile(auth.getPath());
			} catch (EIDSWException err) {
				if (ApplicationProperties.getInstance().isPinScanFallbackEnabled()) {
					logger.warning("Path " + EIDUtils.toHexString(auth.getPath()) + " is invalid");

					try {
						int path = scanForAuthObjectPath(auth);
						client.selectFile(new int[]{path});

						return;
					} catch (CardException swallow) {
						logger.log(Level.WARNING, "Scan fallback failed", swallow);
					}
				}

				// The original selection error is rethrown; any scan error was only logged above.
				throw err;
			}
		}
	}


	/**
	 * Read-only view that passes every getter through to the parsed CIAInfoData.
	 */
	protected static class CIAInfo implements ICIAInfo {
		protected CIAInfoData metadata;


		public CIAInfo(CIAInfoData metadata) {
			this.metadata = metadata;
		}


		@Override
		public CardFlags[] getCardFlags() {
			return metadata.getCardFlags();
		}


		@Override
		public String getHolderId() {
			return metadata.getHolderId();
		}


		@Override
		public String getIssuerId() {
			return metadata.getIssuerId();
		}


		@Override
		public String getLabel() {
			return metadata.getLabel();
		}


		@Override
		public String getManufacturerID() {
			return metadata.getManufacturerID();
		}


		@Override
		public String getPreferredLanguage() {
			return metadata.getPreferredLanguage();
		}


		@Override
		public byte[] getSerialNumber() {
			return metadata.getSerialNumber();
		}


		@Override
		public AlgorithmInfo[] getSupportedAlgorithms() {
			return metadata.getSupportedAlgorithms();
		}


		@Override
		public Integer getVersion() {
			return metadata.getVersion();
		}


		@Override
		public String toString() {
			return "CIAInfo{" +
					"cardFlags=" + Arrays.toString(getCardFlags()) +
					", label='" + getLabel() + '\'' +
					", manufacturerID='" + getManufacturerID() + '\'' +
					", serialNumber=" + EIDUtils.toHexString(getSerialNumber()) +
					", supportedAlgorithms=" + Arrays.toString(getSupportedAlgorithms()) +
					", version=" + getVersion() +
					", holderId='" + getHolderId() + '\'' +
					", issuerId='" + getIssuerId() + '\'' +
					", preferredLanguage='" + getPreferredLanguage() + '\'' +
					'}';
		}
	}


	/**
	 * Wraps the parsed EF.OD metadata. Every getter delegates to it, except getAllCertificates,
	 * which combines three of its lists.
	 */
	public static class OD {
		private final ODMetadata metadata;


		public OD(ASN1Primitive[] asn) {
			this.metadata = ASNParseUtils.parseODMetadata(asn);
		}


		/**
		 * Builds a new list with own, trusted and useful certificate paths in that order.
		 * Duplicates are kept, and callers may change the list.
		 */
		public List<int[]> getAllCertificates() {
			List<int[]> paths = new ArrayList<>();

			paths.addAll(this.metadata.getCertificates());
			paths.addAll(this.metadata.getTrustedCertificates());
			paths.addAll(this.metadata.getUsefulCertificates());

			return paths;
		}


		public int[] getAuthObject(int i) {
			return metadata.getAuthObject(i);
		}


		public List<int[]> getAuthObjects() {
			return metadata.getAuthObjects();
		}


		public int[] getCertificate(int i) {
			return metadata.getCertificate(i);
		}


		public int[] getDataContainerObject(int i) {
			return metadata.getDataContainerObject(i);
		}


		public List<int[]> getDataContainerObjects() {
			return metadata.getDataContainerObjects();
		}


		public int[] getPrivateKey(int i) {
			return metadata.getPrivateKey(i);
		}


		public List<int[]> getPrivateKeys() {
			return metadata.getPrivateKeys();
		}


		public int[] getPublicKey(int i) {
			return metadata.getPublicKey(i);
		}


		public List<int[]> getPublicKeys() {
			return metadata.getPublicKeys();
		}


		public int[] getSecretKey(int i) {
			return metadata.getSecretKey(i);
		}


		public List<int[]> getSecretKeys() {
			return metadata.getSecretKeys();
		}


		public int[] getTrustedCertificate(int i) {
			return metadata.getTrustedCertificate(i);
		}


		public List<int[]> getTrustedCertificates() {
			return metadata.getTrustedCertificates();
		}


		public int[] getTrustedPublicKey(int i) {
			return metadata.getTrustedPublicKey(i);
		}


		public List<int[]> getTrustedPublicKeys() {
			return metadata.getTrustedPublicKeys();
		}


		public int[] getUsefulCertificate(int i) {
			return metadata.getUsefulCertificate(i);
		}


		public List<int[]> getUsefulCertificates() {
			return metadata.getUsefulCertificates();
		}


		@Override
		public String toString() {
			return "OD{" +
					"authObjects=" + getAuthObjects().stream().map(EIDUtils::dumpPath).collect(Collectors.toList()) +
					", certificates=" + getAllCertificates().stream().map(EIDUtils::dumpPath).collect(Collectors.toList()) +
					", dataContainerObjects=" + getDataContainerObjects().stream().map(EIDUtils::dumpPath).collect(Collectors.toList()) +
					", privateKeys=" + getPrivateKeys().stream().map(EIDUtils::dumpPath).collect(Collectors.toList()) +
					", publicKeys=" + getPublicKeys().stream().map(EIDUtils::dumpPath).collect(Collectors.toList()) +
					", secretKeys=" + getSecretKeys().stream().map(EIDUtils::dumpPath).collect(Collectors.toList()) +
					", trustedPublicKeys=" + getTrustedPublicKeys().stream().map(EIDUtils::dumpPath).collect(Collectors.toList()) +
					", trustedCertificates=" + getTrustedCertificates().stream().map(EIDUtils::dumpPath).collect(Collectors.toList()) +
					", usefulCertificates=" + getUsefulCertificates().stream().map(EIDUtils::dumpPath).collect(Collectors.toList()) +
					'}';
		}
	}


	/**
	 * Authentication object built from its common-object, class and type attribute records. The
	 * service reads its auth id and path when locating and verifying PINs.
	 */
	public static class ECardAuthenticationObjectImpl implements ECardAuthenticationObject {
		private final CommonObjectAttributes commonObjectAttributes;
		private final AuthenticationObjectClassAttributes classAttributes;
		private final AuthenticationObjectTypeAttributes typeAttributes;


		public ECardAuthenticationObjectImpl(CommonObjectAttributes commonObjectAttributes, AuthenticationObjectClassAttributes classAttributes, AuthenticationObjectTypeAttributes typeAttributes) {
			this.commonObjectAttributes = commonObjectAttributes;
			this.classAttributes = classAttributes;
			this.typeAttributes = typeAttributes;
		}


		/**
		 * Expects a SEQUENCE with the common, class and type attributes at positions 0, 1 and 2. A
		 * shorter sequence throws from getObjectAt.
		 */
		public static ECardAuthenticationObjectImpl parse(DLSequence obj) {
			CommonObjectAttributes commonObjectAttributes = ASNParseUtils.parseCommonAttributes(ASNParseUtils.toSeq(obj.getObjectAt(0)));
			AuthenticationObjectClassAttributes classAttributes = ASNParseUtils.parseAuthenticationObjectClassAttributes(ASNParseUtils.toSeq(obj.getObjectAt(1)));
			AuthenticationObjectTypeAttributes typeAttributes = ASNParseUtils.parseAuthenticationObjectTypeAttributes(ASNParseUtils.toSeq(obj.getObjectAt(2)));

			return new ECardAuthenticationObjectImpl(commonObjectAttributes, classAttributes, typeAttributes);
		}


		@Override
		public AuthenticationObjectClassAttributes getClassAttributes() {
			return classAttributes;
		}


		@Override
		public CommonObjectAttributes getCommonObjectAttributes() {
			return commonObjectAttributes;
		}


		@Override
		public AuthenticationObjectTypeAttributes getTypeAttributes() {
			return typeAttributes;
		}


		@Override
		public byte[] getAuthId() {
			// The class-attribute id. locateAuthObject matches on this id, not on the
			// common-object one below.
			return classAttributes.getAuthId();
		}


		@Override
		public byte[] getCommonAuthId() {
			return this.commonObjectAttributes.getAuthId();
		}


		@Override
		public boolean getFlag(CommonObjectFlags flag) {
			return commonObjectAttributes.getFlag(flag);
		}


		@Override
		public String getLabel() {
			return commonObjectAttributes.getLabel();
		}


		@Override
		public int getMaxLength() {
			return typeAttributes.getMaxLength();
		}


		@Override
		public int getMinLength() {
			return typeAttributes.getMinLength();
		}


		@Override
		public Byte getPadChar() {
			return typeAttributes.getPadChar();
		}


		@Override
		public int[] getPath() {
			// The path that selectAuthObjectPath selects before VERIFY. A null path means no
			// selection.
			return typeAttributes.getPath();
		}


		@Override
		public boolean getPwdFlag(PasswordFlags flag) {
			return typeAttributes.getPwdFlag(flag);
		}


		@Override
		public PasswordFlags[] getPwdFlags() {
			return typeAttributes.getPwdFlags();
		}


		@Override
		public byte[] getPwdReference() {
			return typeAttributes.getPwdReference();
		}


		@Override
		public PasswordType getPwdType() {
			return typeAttributes.getPwdType();
		}


		@Override
		public byte[] getSecurityConditionAuthId() {
			return this.commonObjectAttributes.getSecurityConditionAuthId();
		}


		@Override
		public int getStoredLength() {
			return typeAttributes.getStoredLength();
		}


		@Override
		public Integer getUserConsent() {
			return this.commonObjectAttributes.getUserConsent();
		}


		@Override
		public String toString() {
			return "ECardAuthenticationObject{" +
					"authId=" + EIDUtils.toHexString(getCommonAuthId()) +
					", classAuthId=" + EIDUtils.toHexString(getAuthId()) +
					", label='" + getLabel() + '\'' +
					", maxLength=" + getMaxLength() +
					", minLength=" + getMinLength() +
					", padChar=" + getPadChar() +
					", pwdFlags=" + Arrays.toString(getPwdFlags()) +
					", pwdReference=" + EIDUtils.toHexString(getPwdReference()) +
					", pwdType=" + getPwdType() +
					", securityConditionAuthId=" + EIDUtils.toHexString(getSecurityConditionAuthId()) +
					", storedLength=" + getStoredLength() +
					", userConsent=" + getUserConsent() +
					", path=" + EIDUtils.toHexString(getPath()) +
					'}';
		}
	}


	/**
	 * Builds the key list from the top-level entries of the private-key directory. Untagged
	 * entries are parsed as RSA keys and entries tagged [0] as EC keys. Entries with other tags
	 * are dropped without a log, and entries that fail to parse are logged and dropped.
	 */
	public static class PrKD {
		private static final Logger logger = Logger.getLogger(PrKD.class.getName());
		private final ECardPrivateKeyImpl[] privateKeys;


		public PrKD(ASN1Primitive[] parsed) {
			ECardPrivateKeyImpl[] keys = new ECardPrivateKeyImpl[parsed.length];
			int i = 0;
			for (ASN1Primitive key : parsed) {
				try {
					ECardPrivateKeyImpl eCardKey = null;

					if (key instanceof DLTaggedObject) {
						switch (((DLTaggedObject) key).getTagNo()) {
							case 0:
								eCardKey = ECardPrivateKeyImpl.parseEC(ASNParseUtils.toSeq(((DLTaggedObject) key).getBaseObject()));
						}
					} else eCardKey = ECardPrivateKeyImpl.parseRSA(ASNParseUtils.toSeq(key));

					// i is advanced only after a key was actually produced, so no null slots
					// remain before the trim.
					if (eCardKey != null)
						keys[i++] = eCardKey;
				} catch (Exception swallow) {
					logger.log(Level.WARNING, "Error parsing private key " + key, swallow);
				}
			}

			// Example: five entries, one failing and one tagged [1], gives i = 3 and a copy of the
			// three parsed keys.
			this.privateKeys = (keys.length == i) ? keys : Arrays.copyOf(keys, i);
		}


		@Override
		public String toString() {
			return "PrKD{" +
					"privateKeys=" + Arrays.toString(privateKeys) +
					'}';
		}
	}


	public static class ECardX509CertificateImpl extends ECardCertificateImpl implements ECardX509Certificate {
		private final X509CertificateAttributes x509CertificateAttributes;


		public ECardX509CertificateImpl(CommonObjectAttributes commonObjectAttributes, CommonCertificateAttributes commonCertificateAttributes, X509CertificateAttributes x509CertificateAttributes) {
			super(commonObjectAttributes, commonCertificateAttributes);

			this.x509CertificateAttributes = x509CertificateAttributes;
		}


		@Override
		public int[] getPath() {
			// loadCertificate and scanForCertificate use this value as the file path of the
			// certificate's contents.
			return x509CertificateAttributes.getValue();
		}


		@Override
		public String toString() {
			return "ECardX509Certificate{" +
					"path=" + EIDUtils.toHexString(getPath()) +
					", authId=" + Arrays.toString(this.getAuthId()) +
					", flags=" + Arrays.toString(getFlags()) +
					", id=" + EIDUtils.toHexString(getId()) +
					", label='" + getLabel() + '\'' +
					", securityConditionAuthId=" + Arrays.toString(this.getSecurityConditionAuthId()) +
					", userConsent=" + this.getUserConsent() +
					", authority=" + this.isAuthority() +
					'}';
		}
	}


	/**
	 * Certificate descriptor built from the common-object and common-certificate attribute
	 * records. getCertificate matches its id against a key's id.
	 */
	public static abstract class ECardCertificateImpl implements ECardCertificate {
		protected final CommonObjectAttributes commonObjectAttributes;
		protected final CommonCertificateAttributes commonCertificateAttributes;


		public ECardCertificateImpl(CommonObjectAttributes commonObjectAttributes, CommonCertificateAttributes commonCertificateAttributes) {
			this.commonObjectAttributes = commonObjectAttributes;
			this.commonCertificateAttributes = commonCertificateAttributes;
		}


		/**
		 * Expects the three attribute records at positions 0, 1 and 2 of the SEQUENCE.
		 * discoverCertificates drops an entry that throws here.
		 */
		public static ECardX509CertificateImpl parseX509(DLSequence data) throws CardException, IOException {
			CommonObjectAttributes commonObjectAttributes = ASNParseUtils.parseCommonAttributes(ASNParseUtils.toSeq(data.getObjectAt(0)));
			CommonCertificateAttributes commonCertificateAttributes = ASNParseUtils.parseCommonCertificateAttributes(ASNParseUtils.toSeq(data.getObjectAt(1)));
			X509CertificateAttributes x509CertificateAttributes = ASNParseUtils.parseX509CertificateAttributes(ASNParseUtils.toSeq(data.getObjectAt(2)));

			return new ECardX509CertificateImpl(commonObjectAttributes, commonCertificateAttributes, x509CertificateAttributes);
		}


		@Override
		public byte[] getAuthId() {
			return commonObjectAttributes.getAuthId();
		}


		@Override
		public boolean getFlag(CommonObjectFlags flag) {
			return commonObjectAttributes.getFlag(flag);
		}


		@Override
		public CommonObjectFlags[] getFlags() {
			return commonObjectAttributes.getFlags();
		}


		@Override
		public String getLabel() {
			return commonObjectAttributes.getLabel();
		}


		@Override
		public byte[] getId() {
			return commonCertificateAttributes.getId();
		}


		@Override
		public boolean isAuthority() {
			return commonCertificateAttributes.isAuthority();
		}


		public byte[] getSecurityConditionAuthId() {
			return commonObjectAttributes.getSecurityConditionAuthId();
		}


		public Integer getUserConsent() {
			return commonObjectAttributes.getUserConsent();
		}
	}


	/**
	 * prepareSecurityEnv picks ECDSA for keys of this class through the ECardECDSAPrivateKey
	 * interface, and sign converts their signatures to DER.
	 */
	private static class ECardECDSAPrivateKeyImpl extends ECardPrivateKeyImpl implements ECardECDSAPrivateKey {
		public ECardECDSAPrivateKeyImpl(CommonObjectAttributes commonObjectAttributes, PrivateKeyClassAttributes classAttributes, CommonPrivateKeyAttributes commonPrivateKeyAttributes, RSAPrivateKeyTypeAttributes privateKeyTypeAttributes) {
			super(commonObjectAttributes, classAttributes, commonPrivateKeyAttributes, privateKeyTypeAttributes);
		}


		@Override
		public KeyType getKeyType() {
			return KeyType.ECDSA;
		}
	}


	/**
	 * prepareSecurityEnv picks RSA for keys of this class through the ECardRSAPrivateKey
	 * interface.
	 */
	private static class ECardRSAPrivateKeyImpl extends ECardPrivateKeyImpl implements ECardRSAPrivateKey {
		public ECardRSAPrivateKeyImpl(CommonObjectAttributes commonObjectAttributes, PrivateKeyClassAttributes classAttributes, CommonPrivateKeyAttributes commonPrivateKeyAttributes, RSAPrivateKeyTypeAttributes privateKeyTypeAttributes) {
			super(commonObjectAttributes, classAttributes, commonPrivateKeyAttributes, privateKeyTypeAttributes);
		}


		@Override
		public KeyType getKeyType() {
			return KeyType.RSA;
		}
	}


	/**
	 * Shared base for both key kinds. It holds the four parsed attribute records and answers every
	 * getter from them.
	 */
	private static abstract class ECardPrivateKeyImpl implements ECardPrivateKey {
		private final CommonObjectAttributes commonObjectAttributes;
		private final PrivateKeyClassAttributes classAttributes;
		private final CommonPrivateKeyAttributes commonPrivateKeyAttributes;
		private final RSAPrivateKeyTypeAttributes privateKeyTypeAttributes;


		protected ECardPrivateKeyImpl(CommonObjectAttributes commonObjectAttributes, PrivateKeyClassAttributes classAttributes, CommonPrivateKeyAttributes commonPrivateKeyAttributes, RSAPrivateKeyTypeAttributes privateKeyTypeAttributes) {
			this.commonObjectAttributes = commonObjectAttributes;
			this.classAttributes = classAttributes;
			this.commonPrivateKeyAttributes = commonPrivateKeyAttributes;
			this.privateKeyTypeAttributes = privateKeyTypeAttributes;
		}


		/**
		 * Reads four attribute records at positions 0 to 3 of the key SEQUENCE. Fewer elements
		 * throw, and PrKD logs and drops that key.
		 */
		public static ECardECDSAPrivateKeyImpl parseEC(DLSequence key) {
			CommonObjectAttributes commonObjectAttributes = ASNParseUtils.parseCommonAttributes(ASNParseUtils.toSeq(key.getObjectAt(0)));
			PrivateKeyClassAttributes classAttributes = ASNParseUtils.parsePrivateKeyClassAttributes(ASNParseUtils.toSeq(key.getObjectAt(1)));
			CommonPrivateKeyAttributes commonPrivateKeyAttributes = ASNParseUtils.parseCommonPrivateKeyAttributes(ASNParseUtils.toSeq(key.getObjectAt(2)));
			RSAPrivateKeyTypeAttributes privateKeyTypeAttributes = ASNParseUtils.parseRSAPrivateKeyTypeAttributes(ASNParseUtils.toSeq(key.getObjectAt(3)));

			return new ECardECDSAPrivateKeyImpl(commonObjectAttributes, classAttributes, commonPrivateKeyAttributes, privateKeyTypeAttributes);
		}


		public static ECardRSAPrivateKeyImpl parseRSA(DLSequence key) {
			CommonObjectAttributes commonObjectAttributes = ASNParseUtils.parseCommonAttributes(ASNParseUtils.toSeq(key.getObjectAt(0)));
			PrivateKeyClassAttributes classAttributes = ASNParseUtils.parsePrivateKeyClassAttributes(ASNParseUtils.toSeq(key.getObjectAt(1)));
			CommonPrivateKeyAttributes commonPrivateKeyAttributes = ASNParseUtils.parseCommonPrivateKeyAttributes(ASNParseUtils.toSeq(key.getObjectAt(2)));
			RSAPrivateKeyTypeAttributes privateKeyTypeAttributes = ASNParseUtils.parseRSAPrivateKeyTypeAttributes(ASNParseUtils.toSeq(key.getObjectAt(3)));

			return new ECardRSAPrivateKeyImpl(commonObjectAttributes, classAttributes, commonPrivateKeyAttributes, privateKeyTypeAttributes);
		}


		@Override
		public boolean getAccessFlag(KeyAccessFlags flag) {
			return classAttributes.getAccess(flag);
		}


		@Override
		public KeyAccessFlags[] getAccessFlags() {
			return classAttributes.getAccessFlags();
		}


		@Override
		public byte[] getId() {
			return classAttributes.getId();
		}


		@Override
		public Integer getKeyReference() {
			return classAttributes.getKeyReference();
		}


		@Override
		public int[] getPath() {
			// The path that selectKeyPath selects before the security environment is set.
			return this.privateKeyTypeAttributes.getPath();
		}


		@Override
		public byte[] getSecurityConditionAuthId() {
			return commonObjectAttributes.getSecurityConditionAuthId();
		}


		@Override
		public KeyUsageFlags[] getUsage() {
			return classAttributes.getUsage();
		}


		@Override
		public boolean getUsage(KeyUsageFlags flag) {
			return classAttributes.getUsage(flag);
		}


		@Override
		public Integer getUserConsent() {
			return commonObjectAttributes.getUserConsent();
		}


		@Override
		public byte[] getAuthId() {
			// The common-object auth id, which the private locateAuthObject uses to find the PIN
			// for this key.
			return this.commonObjectAttributes.getAuthId();
		}


		@Override
		public boolean getFlag(CommonObjectFlags flag) {
			return commonObjectAttributes.getFlag(flag);
		}


		@Override
		public CommonObjectFlags[] getFlags() {
			return commonObjectAttributes.getFlags();
		}


		@Override
		public String getLabel() {
			return commonObjectAttributes.getLabel();
		}


		@Override
		public String toString() {
			return "ECardPrivateKey{" +
					"label='" + getLabel() + '\'' +
					", accessFlags=" + Arrays.toString(getAccessFlags()) +
					", authId=" + EIDUtils.toHexString(getAuthId()) +
					", flags=" + Arrays.toString(getFlags()) +
					", id=" + EIDUtils.toHexString(getId()) +
					", keyReference=" + getKeyReference() +
					", securityConditionAuthId=" + EIDUtils.toHexString(getSecurityConditionAuthId()) +
					", usage=" + Arrays.toString(getUsage()) +
					", userConsent=" + getUserConsent() +
					", path=" + EIDUtils.dumpPath(getPath()) +
					'}';
		}
	}


	/**
	 * Inner, non-static class, so it logs through the enclosing service's logger. Each top-level
	 * element of the authentication-object directory is parsed as one authentication object, and
	 * parse failures are logged at SEVERE.
	 */
	protected class AOD {
		private final SigningService.ECardAuthenticationObject[] authenticationObjects;


		private AOD(ASN1Primitive[] parsed) {
			ECardAuthenticationObject[] objects = new ECardAuthenticationObject[parsed.length];
			int i = 0;
			for (ASN1Primitive key : parsed) {
				try {
					objects[i++] = ECardAuthenticationObjectImpl.parse(ASNParseUtils.toSeq(key));
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Failed to parse private key from ASN " + key, e);
				}
			}

			this.authenticationObjects = (objects.length == i) ? objects : Arrays.copyOf(objects, i);
		}


		@Override
		public String toString() {
			return "AOD{" +
					"authenticationObjects=" + Arrays.toString(authenticationObjects) +
					'}';
		}
	}
}
