/*
 * Hands each incoming message to a new StatusResponseTask on the client's executor.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class StatusResponseHandler2 extends EventHandler {
    @Override
    public final void handle(MilatroClient milatroClient, SignalingMessage signalingMessage) {
        milatroClient.executor.execute(new StatusResponseTask(signalingMessage));
    }
}
