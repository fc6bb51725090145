/*
 * Two-step signing contract: compute the bytes to sign, then build the final output from the
 * returned signature.
 */
package fi.lorvodex.eid.common;

import java.security.cert.X509Certificate;

public interface DataToSignBuilder {
	
	byte[] computeDataToSign(X509Certificate signingCertificate, byte[] documentHash) throws Exception;

	byte[] signMessageDigest(X509Certificate signingCertificate, byte[] documentHash, byte[] signatureBytes) throws Exception;

}
