package unnamed;

import com.milatro.MilatroClient;

/**
 * Handles one incoming service; ConnectionHandler picks the handler from the message's service.
 */
public abstract class EventHandler {
    public abstract void handle(MilatroClient client, SignalingMessage message);
}
