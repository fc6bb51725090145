/*
 * Mutable response bean for a signing request over several hashes. It pairs each hash with its
 * signature in SignatureInfo entries and holds one certificate, chain and algorithm for the whole
 * result. Every field is null until its setter is called, and the setters store the given lists
 * themselves without copying them.
 */
package fi.lorvodex.eid.rest.response;

import java.util.List;

public class MassSignResult {

    private List<SignatureInfo> signatures;

    private String certificate;

    private List<String> chain;

    private String algorithm;

    public List<SignatureInfo> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<SignatureInfo> signatures) {
        this.signatures = signatures;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public List<String> getChain() {
        return chain;
    }

    public void setChain(List<String> chain) {
        this.chain = chain;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * One entry per signed hash. It keeps the hash next to its signature so a caller can match
     * each result without relying on list order.
     */
    public static class SignatureInfo {

        private String hash;

        private String signature;

        public String getHash() {
            return hash;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }
    }
}
