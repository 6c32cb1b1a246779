/*
 * Records the cipher suite of each completed handshake in one static field shared by all
 * instances, so the latest handshake wins.
 */
package unnamed;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * Remembers the last completed TLS handshake's cipher suite.
 */
public final class HandshakeListener implements HandshakeCompletedListener {
    public static volatile String lastCipherSuite;

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        lastCipherSuite = event.getCipherSuite();
    }
}
