/*
 * Response body describing the REST API version. Instances come only from getCurrentVersion,
 * because the constructor is private. That method sets version to "1" and leaves
 * supportedHashAlgorithms null until a caller sets it.
 */
package fi.lorvodex.eid.rest.response;

import java.util.List;

public class VersionResponse {

    private String version;

    private List<String> supportedHashAlgorithms;

    public List<String> getSupportedHashAlgorithms() {
        return supportedHashAlgorithms;
    }

    public void setSupportedHashAlgorithms(List<String> supportedHashAlgorithms) {
        this.supportedHashAlgorithms = supportedHashAlgorithms;
    }

    private VersionResponse() {
        // empty
    }

    public static VersionResponse getCurrentVersion() {
        VersionResponse response = new VersionResponse();
        response.version = "1";
        return response;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
