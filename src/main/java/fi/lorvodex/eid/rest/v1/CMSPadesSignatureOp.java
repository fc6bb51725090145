/*
 * Turns the outcome of a mass signing operation into a response for the CMS/PAdES signing
 * endpoint, accepting only POST. Each raw signature is paired with its document hash and wrapped
 * into CMS signed data by the builder, which getDataToSignBuilder creates for the chosen
 * algorithm. Hashes, CMS blobs and certificates are all Base64-encoded as UTF-8 strings.
 */
package fi.lorvodex.eid.rest.v1;

import fi.lorvodex.eid.common.CMSPadesSignedDataBuilder;
import fi.lorvodex.eid.common.DataToSignBuilder;
import fi.lorvodex.eid.ecard.SupportedAlgorithm;
import fi.lorvodex.eid.gui.GUIApplication;
import fi.lorvodex.eid.rest.response.MassSignResult;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Logger;

public class CMSPadesSignatureOp extends MassSignatureOp {

	private static final Logger logger =
			Logger.getLogger(CMSPadesSignatureOp.class.getName());

	@Override
	public MassSignResult buildResponse(
			GUIApplication.GUIWindowHandle.MassSigningOperationResult operationResult,
			List<byte[]> documentHashes,
			DataToSignBuilder builder,
			X509Certificate signatureCertificate) throws Exception {
		MassSignResult response = new MassSignResult();
		GUIApplication.GUIWindowHandle.SigningOperationResult[] results = operationResult.getResults();
		List<MassSignResult.SignatureInfo> signatures = new ArrayList<>();
		// Results and documentHashes are paired by index, so documentHashes must hold at least as
		// many entries in the same order; a shorter list makes get(i) throw.
		for (int i = 0; i < results.length; i++) {
			GUIApplication.GUIWindowHandle.SigningOperationResult result = results[i];
			byte[] signature = result.getSignature();
			byte[] documentHash = documentHashes.get(i);
			MassSignResult.SignatureInfo info = new MassSignResult.SignatureInfo();
			info.setHash(new String(Base64.getEncoder().encode(documentHash),
					StandardCharsets.UTF_8));
			// The CMS structure is built from the signer certificate passed in, not from the
			// certificates in the operation result.
			byte[] cmsSignedData = builder.signMessageDigest(
					signatureCertificate, documentHash, signature);
			info.setSignature(new String(Base64.getEncoder().encode(cmsSignedData),
					StandardCharsets.UTF_8));
			signatures.add(info);
		}
		response.setSignatures(signatures);
		// With no certificates, the certificate and chain fields stay unset and only a warning is
		// logged.
		if (operationResult.getCertificates().isEmpty()) {
			logger.warning("No certificates present in signing result");
		} else {
			response.setCertificate(new String(Base64.getEncoder().encode(
					operationResult.getCertificates().get(0).getEncoded()),
					StandardCharsets.UTF_8));
			List<String> chain = new ArrayList<>();
			// Index 0 is the signer certificate, so the chain starts at 1; three certificates give
			// a chain of two.
			for (int i = 1; i < operationResult.getCertificates().size(); i++) {
				X509Certificate certificate = operationResult.getCertificates().get(i);
				byte[] data = certificate.getEncoded();
				chain.add(new String(Base64.getEncoder().encode(data),
						StandardCharsets.UTF_8));
			}
			response.setChain(chain);
		}
		// A missing algorithm yields a null name instead of a NullPointerException.
		response.setAlgorithm(operationResult.getAlgorithm() == null ?
				null :
				operationResult.getAlgorithm().getName());
		return response;
	}

	@Override
	protected DataToSignBuilder getDataToSignBuilder(
			SupportedAlgorithm signingAlgorithm)
					throws CertificateException, NoSuchAlgorithmException {
		return new CMSPadesSignedDataBuilder(signingAlgorithm);
	}

	@Override
	public String[] getAllowedMethods() {
		return new String[] {
			"POST"
		};
	}

	@Override
	public String getRequestURI() {
		return "/v1/sign/cms-pades/";
	}
}
