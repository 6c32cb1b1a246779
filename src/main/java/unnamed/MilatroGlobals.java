package unnamed;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.MilatroObject;
import com.milatro.video.MilatroScreenCapture;

import java.util.concurrent.ConcurrentHashMap;

public final class MilatroGlobals {
    /**
     * Seeded from the current time in seconds, so the first id differs between process starts.
     */
    public static int requestIdCounter = (int) (System.currentTimeMillis() / 1000L) - 1394583259;
    public static Integer defaultTimeout = 45000;
    public static final Object lock = new Object();
    public static final Object syncLock = new Object();
    /**
     * Keyed by requestId. Reply tasks look listeners up by the requestId field of the message.
     */
    public static ConcurrentHashMap<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Integer, MilatroObject> milatroObjects = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, MilatroScreenCapture> screenCaptures = new ConcurrentHashMap<>();

    /** The next requestId, taken under lock so that no two requests share one. */
    public static int nextRequestId() {
        synchronized (lock) {
            return ++requestIdCounter;
        }
    }

    /** The next requestId, with the listener (if any) that hears the reply to it. */
    public static int register(StatusListener listener) {
        int requestId = nextRequestId();
        if (listener != null) {
            statusListeners.put(requestId, listener);
        }
        return requestId;
    }

    static {
        new ConcurrentHashMap();
    }
}
