package unnamed;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Incoming messages held back, per sender, until that sender's user info is stored.
 */
public final class UserWaitingQueues {
    public static final Map<String, Queue<SignalingMessage>> queues = new ConcurrentHashMap<>();
}
