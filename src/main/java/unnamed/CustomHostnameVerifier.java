/*
 * Checks the host for TLS connections against the leaf certificate of the session. When the
 * certificate has subject alternative names, they alone decide, and the CN is never consulted. Any
 * failure reading the peer or its names rejects the host.
 */
package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

/**
 * Accepts a host only when the peer's certificate names it: among its DNS or IP subject
 * alternative names, or as its subject CN when it has none.
 */
public final class CustomHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            Certificate[] chain = session.getPeerCertificates();
            // Only the first, leaf certificate is examined; the rest of the chain is not looked at
            // here.
            if (chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
                return false;
            }
            X509Certificate certificate = (X509Certificate) chain[0];
            Collection<List<?>> names = certificate.getSubjectAlternativeNames();
            if (names != null) {
                for (List<?> name : names) {
                    // Each entry is a type and value pair. The value at index 1 is compared
                    // whatever its type, ignoring case, with no wildcard matching.
                    if (hostname.equalsIgnoreCase(String.valueOf(name.get(1)))) {
                        return true;
                    }
                }
                return false;
            }
            // The regex splits the RFC 2253 name at commas and plus signs without a backslash
            // before them, so an escaped comma stays inside its attribute. The whole attribute
            // must equal CN= plus the host.
            for (String attribute : certificate.getSubjectX500Principal().getName().split("(?<!\\\\)[,+]")) {
                if (attribute.equalsIgnoreCase("CN=" + hostname)) {
                    return true;
                }
            }
            return false;
        } catch (SSLPeerUnverifiedException | CertificateParsingException e) {
            return false;
        }
    }
}
