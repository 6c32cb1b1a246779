package unnamed;

import com.milatro.MilatroClient;

/**
 * Answers every incoming ping with a fresh PING message. If messageQueue is null the reply is dropped.
 */
public final class PingHandler extends EventHandler {

    @Override
    public final void handle(MilatroClient milatroClient, SignalingMessage signaling) {
        SignalingMessage message = new SignalingMessage(MessageType.PING);
        if (milatroClient.messageQueue != null) {
            milatroClient.messageQueue.enqueue(message);
        }
    }
}
