/*
 * Answers GET and POST on /version/ with the current version plus the hash algorithms that a GUI
 * window handle reports as supported. The work runs inside doRestOperation, and the locale
 * resolved from the languageCode query parameter selects the handle.
 */
package fi.lorvodex.eid.rest;

import fi.lorvodex.eid.ecard.SupportedAlgorithm;
import fi.lorvodex.eid.gui.GUIApplication;
import fi.lorvodex.eid.rest.response.VersionResponse;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public class VersionOp extends BaseRestController {

    @Override
    public String[] getAllowedMethods() {
        return new String[]{"POST", "GET"};
    }

    @Override
    public String getRequestURI() {
        return "/version/";
    }

    @Override
    public ResponseEntity<?> handleRequest(HTTPRequest r) {
        return super.doRestOperation(r, () -> {
            VersionResponse version = VersionResponse.getCurrentVersion();
            Locale locale = lookupLocale(r.getQueryParameter("languageCode"), r);

            // The try-with-resources closes the handle once listing ends, even if listing throws.
            try (GUIApplication.GUIWindowHandle handle = acquireHandle(locale)) {
                List<SupportedAlgorithm> algorithms = handle.listSupportedAlgorithms();
                // The set keeps each digest name once in first-seen order, so the digests SHA256,
                // SHA256, SHA512 yield [SHA256, SHA512].
                LinkedHashSet<String> result = new LinkedHashSet<>();
                for (SupportedAlgorithm algorithm : algorithms) {
                    result.add(algorithm.getDigest().name());
                }

                version.setSupportedHashAlgorithms(new ArrayList<>(result));
                return ResponseEntity.ok(version);
            }
        });
    }
}
