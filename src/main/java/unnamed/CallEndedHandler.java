/*
 * Hands each incoming call-ended signaling message to a CallEndedTask on the client's executor.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class CallEndedHandler extends EventHandler {
    @Override
    public final void handle(MilatroClient milatroClient, SignalingMessage signalingMessage) {
        milatroClient.executor.execute(new CallEndedTask(signalingMessage, milatroClient));
    }
}
