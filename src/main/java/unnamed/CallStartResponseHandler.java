/*
 * Hands each call-start response, with the client it arrived on, to the client's executor as a
 * CallStartResponseTask.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class CallStartResponseHandler extends EventHandler {
    @Override
    public final void handle(MilatroClient client, SignalingMessage message) {
        client.executor.execute(new CallStartResponseTask(message, client));
    }
}
