package com.milatro.common;

/**
 * A signaling server: the host dialed, its port, and the name its certificate must carry.
 */
public class SocketAddress {
    private final String ip;
    private final int port;
    private final String sslAcceptedIP;

    public SocketAddress(String ip, int port, String sslAcceptedIP) {
        this.ip = ip;
        this.port = port;
        this.sslAcceptedIP = sslAcceptedIP;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getSslAcceptedIP() {
        return sslAcceptedIP;
    }
}
