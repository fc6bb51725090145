/*
 * Base for REST endpoints that sign many hashes in one request. The request is parsed, its
 * algorithm and every base64 hash are checked, and a GUI window is opened to select a key and load
 * its certificate. The subclass builder turns each hash into the bytes that are signed, and the
 * window signs them all in one call, labelled with the caller's domain. The subclass then shapes
 * the result into a MassSignResult. Subclasses supply getDataToSignBuilder and buildResponse.
 */
package fi.lorvodex.eid.rest.v1;

import fi.lorvodex.eid.common.DataToSignBuilder;
import fi.lorvodex.eid.ecard.ASNParseUtils;
import fi.lorvodex.eid.ecard.SigningService;
import fi.lorvodex.eid.ecard.SupportedAlgorithm;
import fi.lorvodex.eid.gui.GUIApplication;
import fi.lorvodex.eid.rest.BaseRestController;
import fi.lorvodex.eid.rest.HttpEndpoint;
import fi.lorvodex.eid.rest.HttpStatus;
import fi.lorvodex.eid.rest.ResponseEntity;
import fi.lorvodex.eid.rest.exception.StatusCodeException;
import fi.lorvodex.eid.rest.parameters.MassSignParameters;
import fi.lorvodex.eid.rest.response.MassSignResult;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public abstract class MassSignatureOp extends BaseRestController {

    /**
     * Called once after signing, with the decoded request hashes in request order, the same
     * builder and the signing certificate.
     */
    protected abstract MassSignResult buildResponse(
            GUIApplication.GUIWindowHandle.MassSigningOperationResult operationResult,
            List<byte[]> documentHashes,
            DataToSignBuilder builder,
            X509Certificate signatureCertificate) throws Exception;

    /**
     * Called once per request after the algorithm is resolved. The builder's output must be as
     * long as the algorithm's digest, or validateHash rejects the request with 400.
     */
    protected abstract DataToSignBuilder getDataToSignBuilder(
            SupportedAlgorithm signingAlgorithm) throws Exception;

    @Override
    public ResponseEntity<?> handleRequest(HttpEndpoint.HTTPRequest r) {
        return super.doRestOperation(r,
                () -> {
                    MassSignParameters parameters =
                            super.parseBody(r, MassSignParameters.class);
                    if (parameters == null) {
                        throw new StatusCodeException("Invalid request",
                                HttpStatus.BAD_REQUEST);
                    }
                    if (parameters.getHashAlgorithm() == null ||
                            parameters.getHashAlgorithm().isEmpty()) {
                        throw new StatusCodeException("Missing hash algorithm",
                                HttpStatus.BAD_REQUEST);
                    }
                    // valueOf needs the exact, case-sensitive constant name, so "SHA256" passes
                    // and "sha256" fails with 400.
                    try {
                        SupportedAlgorithm.DigestType.valueOf(parameters.getHashAlgorithm());
                    } catch (IllegalArgumentException e) {
                        throw new StatusCodeException("Invalid hash algorithm " +
                                parameters.getHashAlgorithm(),
                                HttpStatus.BAD_REQUEST);
                    }
                    if (parameters.getDataToSign() == null ||
                            parameters.getDataToSign().isEmpty()) {
                        throw new StatusCodeException("No dataToSign provided in request",
                                HttpStatus.BAD_REQUEST);
                    }
                    // First pass checks every entry before any window is opened, so one bad hash
                    // rejects the whole request without prompting anyone. A length error is a
                    // StatusCodeException, not an IllegalArgumentException, so it escapes this
                    // catch with its own message. For example, 16 bytes under SHA256 gives
                    // "Invalid hash length 16 (expected 32) for SHA256".
                    for (String hash : parameters.getDataToSign()) {
                        if (hash == null || hash.isEmpty()) {
                            throw new StatusCodeException("Empty hash present in request",
                                    HttpStatus.BAD_REQUEST);
                        }
                        try {
                            byte[] documentHash = Base64.getDecoder().decode(hash);
                            validateHash(documentHash, SupportedAlgorithm.DigestType.valueOf(
                                    parameters.getHashAlgorithm()));
                        } catch (IllegalArgumentException err) {
                            throw new StatusCodeException("Invalid base64 hash",
                                    HttpStatus.BAD_REQUEST);
                        }
                    }
                    Locale locale = lookupLocale(parameters.getLanguageCode(), r);
                    // try-with-resources closes the window handle on every exit, including the
                    // exceptions thrown below.
                    try (GUIApplication.GUIWindowHandle windowHandle = acquireHandle(locale)) {
                        SigningService.ECardPrivateKey signatureKey = selectKey(windowHandle, parameters);
                        SupportedAlgorithm signingAlgorithm = SupportedAlgorithm
                                .getAlgorithm(signatureKey.getKeyType(),
                                        SupportedAlgorithm.DigestType.valueOf(parameters.getHashAlgorithm()));
                        // An unsupported key type and digest pair is reported as 500, not 400,
                        // because the request itself was valid.
                        if (signingAlgorithm == null) {
                            throw new StatusCodeException("Key combination of " +
                                    signatureKey.getKeyType() + " and " +
                                    parameters.getHashAlgorithm() +
                                    " is not supported",
                                    HttpStatus.INTERNAL_SERVER_ERROR);
                        }
                        // The certificate is fed both to the builder for each hash and to
                        // buildResponse.
                        SigningService.ECardCertificate cert = windowHandle.loadCertificate(signatureKey);
                        X509Certificate signatureCertificate = windowHandle
                                .loadCertificateContents(cert);
                        DataToSignBuilder builder = getDataToSignBuilder(signingAlgorithm);
                        // Parallel lists: index i of documentHashes is the decoded request hash,
                        // and index i of hashes is the builder output that is actually signed for
                        // it.
                        List<byte[]> hashes = new ArrayList<>();
                        List<byte[]> documentHashes = new ArrayList<>();
                        // Decoding here cannot fail, since the first pass already decoded every
                        // entry. The empty check repeats that pass.
                        for (String hash : parameters.getDataToSign()) {
                            if (hash == null || hash.isEmpty()) {
                                throw new StatusCodeException("Empty hash present in request",
                                        HttpStatus.BAD_REQUEST);
                            }
                            byte[] documentHash = Base64.getDecoder().decode(hash);
                            documentHashes.add(documentHash);
                            byte[] dataToSign = builder.computeDataToSign(signatureCertificate,
                                    documentHash);
                            // The builder output is checked again, against the resolved signing
                            // digest.
                            validateHash(dataToSign, signingAlgorithm.getDigest());
                            hashes.add(dataToSign);
                        }
                        String domain = r.getRequestHeader("Origin");
                        if (domain == null) {
                            domain = r.getRequestHeader("User-Agent");
                        } else {
                            try {
                                URL url = new URL(domain); // origin should be
                                                           // of format scheme
                                                           // :// authority
                                domain = url.getAuthority(); // and so we just
                                                             // parse out the
                                                             // bit after //
                            } catch (Exception e) {
                                // origin is not a valid URL, don't mind it
                            }
                        }
                        // All entries are signed in one call, in request order, with the resolved
                        // digest.
                        GUIApplication.GUIWindowHandle.MassSigningOperationResult operationResult = windowHandle.sign(
                                signingAlgorithm.getDigest(),
                                signatureKey,
                                hashes,
                                domain);
                        // A successful operation is wrapped in a 200 response.
                        return ResponseEntity.ok(buildResponse(operationResult,
                                documentHashes, builder, signatureCertificate));
                    }
                });
    }

    /**
     * Asks the window for a private key matching one key usage flag, which is nonRepudiation
     * unless the request names another.
     */
    private SigningService.ECardPrivateKey selectKey(GUIApplication.GUIWindowHandle windowHandle,
            MassSignParameters parameters) throws Exception {
        ASNParseUtils.KeyUsageFlags[] flags = new ASNParseUtils.KeyUsageFlags[] {
                        parameters.getKeyUsage() == null ?
                                ASNParseUtils.KeyUsageFlags.nonRepudiation :
                                parameters.getKeyUsage()
        };
        SupportedAlgorithm.DigestType alg = SupportedAlgorithm.DigestType.valueOf(parameters.getHashAlgorithm());
        return windowHandle.selectPrivateKey(flags, alg);
    }

    /**
     * The predicate is used only so it can throw. The lengths are SHA output sizes in bytes, so a
     * 32-byte array passes for SHA256 and a 20-byte array fails. Digest types outside these five
     * get no length check.
     */
    private void validateHash(byte[] hash, SupportedAlgorithm.DigestType algorithm) throws StatusCodeException {
        Predicate<Integer> check = expectedLength -> {
            if (hash.length != expectedLength) {
                throw new StatusCodeException("Invalid hash length " + hash.length +
                        " (expected " + expectedLength + ") for " + algorithm,
                        HttpStatus.BAD_REQUEST);
            }
            return true;
        };
        switch (algorithm) {
            case SHA1: check.test(20); break;
            case SHA224: check.test(28); break;
            case SHA256: check.test(32); break;
            case SHA384: check.test(48); break;
            case SHA512: check.test(64); break;
            default: break;
        }
    }
}
