/*
 * Hands each end-call reply to an EndCallTask on the client's executor for processing.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class EndCallHandler extends EventHandler {
    @Override
    public final void handle(MilatroClient milatroClient, SignalingMessage signalingMessage) {
        milatroClient.executor.execute(new EndCallTask(signalingMessage));
    }
}
