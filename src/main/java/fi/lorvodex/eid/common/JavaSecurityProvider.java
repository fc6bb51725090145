/*
 * Works out which digest algorithms the running JVM can supply and hands out MessageDigest and
 * X.509 CertificateFactory instances. At class load, each SupportedAlgorithm's digest name is
 * looked up once, and the names that resolve go into a case-insensitive set that isSupported
 * reads. The static block and getDigest share lookup, which retries a SHA name with the hyphen
 * added or removed.
 */
package fi.lorvodex.eid.common;

import fi.lorvodex.eid.ecard.SupportedAlgorithm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides access to the security providers built into the
 * current Java runtime.
 */
public class JavaSecurityProvider {
    
    private static final Logger logger = Logger.getLogger(JavaSecurityProvider.class.getName());

    /**
     * Case-insensitive and fixed after class load; holds each resolvable configured name plus
     * hyphenated and plain spellings of the resolved name.
     */
    private static final Set<String> supportedProviders;

    static {
        // A failure here surfaces as ExceptionInInitializerError, leaving the class unusable.
        try {
            TreeSet<String> tmp = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

            for(SupportedAlgorithm algorithm : SupportedAlgorithm.ALGORITHMS()) {
                String algName = algorithm.getDigestName();

                MessageDigest digest = lookup(algName);
                if(digest != null) {
                    String name = digest.getAlgorithm();

                    tmp.add(algName);

                    // Example: a lookup that fell back to SHA-384 adds SHA-384 and SHA384 next to
                    // the configured name.
                    if(name.startsWith("SHA-")) {
                        String number = name.substring("SHA-".length());
                        
                        tmp.add("SHA-" + number);
                        tmp.add("SHA" + number);
                    } else if(name.startsWith("SHA")) {
                        String number = name.substring("SHA".length());
                        
                        tmp.add("SHA-" + number);
                        tmp.add("SHA" + number);
                    }
                }
            }
            
            supportedProviders = Collections.unmodifiableSet(tmp);
        } catch(Exception err) {
            throw new RuntimeException("Failed to initialize security providers", err);
        }

    }

    public static CertificateFactory getCertificateFactory() {
        try {
            return CertificateFactory.getInstance("X.509");
        } catch(CertificateException e) {
            throw new RuntimeException("Failed to initialize X.509 certificate factory", e);
        }
    }

    /**
     * Returns a digest or throws NoSuchAlgorithmException. With assertions enabled, it also checks
     * that a failed name is not one the startup scan marked supported.
     */
    public static MessageDigest getDigest(String name) throws NoSuchAlgorithmException {
        MessageDigest digest = lookup(name);
        if(digest == null) {
            assert !isSupported(SupportedAlgorithm.getAlgorithm(name));

            throw new NoSuchAlgorithmException(name);
        }

        return digest;
    }

    public static boolean isSupported(SupportedAlgorithm algorithm) {
        return algorithm != null && supportedProviders.contains(algorithm.getDigestName());
    }

    /**
     * Tries the name as given, then the other spelling (SHA-512 to SHA512 or back); non-SHA names
     * get no retry. If both fail, it logs a warning with the first error suppressed and returns
     * null.
     */
    private static MessageDigest lookup(String algName) {
        try {
            return MessageDigest.getInstance(algName);
        } catch(NoSuchAlgorithmException e) {
            try {
                if(algName.startsWith("SHA-")) {
                    String number = algName.substring("SHA-".length());
                    
                    return MessageDigest.getInstance("SHA" + number);
                } else if(algName.startsWith("SHA")) {
                    String number = algName.substring("SHA".length());

                    
                    return MessageDigest.getInstance("SHA-" + number);
                } else {
                    throw new NoSuchAlgorithmException(algName);
                }
            } catch(NoSuchAlgorithmException err) {
                err.addSuppressed(e);
                logger.log(Level.WARNING, "Algorithm " + algName + " is not available in the current JVM", err);
            }
        }

        return null;
    }
}
