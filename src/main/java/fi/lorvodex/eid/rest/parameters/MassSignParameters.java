/*
 * Plain request body for a mass signing call, filled by a body parser through its setters.
 * MassSignatureOp expects hashAlgorithm to name a SupportedAlgorithm.DigestType constant and
 * dataToSign to hold base64 hashes. It treats a null keyUsage as nonRepudiation.
 */
package fi.lorvodex.eid.rest.parameters;

import fi.lorvodex.eid.ecard.ASNParseUtils;

import java.util.List;

public class MassSignParameters {

	private List<String> dataToSign;

	private String hashAlgorithm;

	private String languageCode;

	private ASNParseUtils.KeyUsageFlags keyUsage;

	public List<String> getDataToSign() {
		return dataToSign;
	}

	public void setDataToSign(List<String> dataToSign) {
		this.dataToSign = dataToSign;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public ASNParseUtils.KeyUsageFlags getKeyUsage() {
		return keyUsage;
	}

	public void setKeyUsage(ASNParseUtils.KeyUsageFlags keyUsage) {
		this.keyUsage = keyUsage;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
}
