package unnamed;

import com.milatro.MilatroClient;

/**
 * Watches the client's current connection: one that is open but still not authenticated
 * MilatroGlobals.defaultTimeout ms after it was created is dead, so it is closed and the
 * connection's reconnect path runs.
 */
public final class ConnectionMonitor extends Thread {
    public final MilatroClient client;
    public ConnectionThread connection;
    public boolean started = false;
    public long interval = 1000;

    public ConnectionMonitor(MilatroClient client, ConnectionThread connection) {
        super("connection-monitor");
        setDaemon(true);
        this.client = client;
        this.connection = connection;
    }

    @Override
    public synchronized void start() {
        started = true;
        super.start();
    }

    @Override
    public void run() {
        while (started) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
            ConnectionThread current = connection;
            if (current != null && current.isOpen() && !client.isConnected()
                    && System.currentTimeMillis() - current.createdAt > MilatroGlobals.defaultTimeout) {
                current.closeStreams();
            }
        }
    }
}
