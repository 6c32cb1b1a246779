/*
 * Hands each push-unregister reply to a PushUnregisterTask on the client's executor, together with
 * the client.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class PushUnregisterHandler extends EventHandler {
    @Override
    public final void handle(MilatroClient milatroClient, SignalingMessage signalingMessage) {
        milatroClient.executor.execute(new PushUnregisterTask(signalingMessage, milatroClient));
    }
}
