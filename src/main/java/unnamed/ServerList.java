package unnamed;

import com.milatro.common.SocketAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * The signaling servers: the configured list, the address in use, the address a redirect named,
 * and the IPs already tried.
 */
public final class ServerList {
    public static List<SocketAddress> servers = new ArrayList<>();
    public static SocketAddress currentAddress;
    public static SocketAddress defaultAddress;
    public static final List<String> triedIps = new ArrayList<>();
}
