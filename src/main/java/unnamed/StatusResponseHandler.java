/*
 * Hands each generic status response to the client's executor as a StatusResponseTask.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class StatusResponseHandler extends EventHandler {
    @Override
    public final void handle(MilatroClient client, SignalingMessage message) {
        client.executor.execute(new StatusResponseTask(message));
    }
}
